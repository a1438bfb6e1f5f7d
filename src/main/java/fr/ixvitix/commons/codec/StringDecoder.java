package fr.ixvitix.commons.codec;

/**
 * StringDecoder interface pour les décodeurs String.
 *
 */
public interface StringDecoder extends Decoder {
    /**
     * String-typed form of Decoder.decode(Object). Throws DecoderException when decoding fails.
     */
    String decode(String string) throws DecoderException;
}
