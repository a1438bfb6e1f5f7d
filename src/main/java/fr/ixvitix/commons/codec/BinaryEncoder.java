package fr.ixvitix.commons.codec;

/**
 * BinaryEncoder classe de marquage pour les encodeurs binaires.
 *
 */
public interface BinaryEncoder extends Encoder {

    /**
     * Encodes a byte[] and returns the encoded data as a {@code byte[]}.
     *
     * @param source The byte[] to encode
     * @return A byte[] containing the encoded data
     * @throws EncoderException
     *           thrown if the Encoder encounters a failure condition during the
     *           encoding process.
     */
    byte[] encode(byte[] source) throws EncoderException;

}
