package fr.ixvitix.commons.codec;

/**
 * StringEncoder interface pour les encodeurs de String.
 *
 */
public interface StringEncoder extends Encoder {

    /**
     * String-typed form of Encoder.encode(Object). Throws EncoderException when encoding fails.
     */
    String encode(String source) throws EncoderException;
}
