package fr.ixvitix.commons.codec;

/**
 * Defines common decoding methods for byte[] decoders.
 */
public interface Decoder {

    /**
     * Decodes an "encoded" Object and returns a "decoded" Object.
     * Note that the implementation of this interface will try to cast the
     * Object parameter to the specified type, expected by the implementing
     * class.
     *
     * @param source
     *            The object to decode
     * @return A 'decoded" Object
     * @throws DecoderException
     *             A decoder exception is thrown if a Decoder encounters a
     *             failure condition during the decode process.
     */
     Object decode(Object source) throws DecoderException;
}
