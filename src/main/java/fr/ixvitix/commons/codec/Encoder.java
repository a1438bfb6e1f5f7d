package fr.ixvitix.commons.codec;

/**
 * Defines common encoding methods, for byte[] encoders.
 */
public interface Encoder {

    /**
     * Encodes an Object and returns the encoded Object.
     * Note that the implementation of this interface will try to cast the
     * Object parameter to the specified type, expected by the implementing
     * class.
     *
     * @param source
     *            The object to encode
     * @return An 'encoded" Object
     * @throws EncoderException
     *             An encoder exception is thrown if the encoder experiences a
     *             failure condition during the encoding process.
     */
     Object encode(Object source) throws EncoderException;
}
