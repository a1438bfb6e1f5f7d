package fr.ixvitix.commons.codec;

/**
 * EncoderException levée par un encodeur en cas d'erreur d'encodage.
 *
 */
public class EncoderException extends Exception {

    public EncoderException() {
        super();
    }

    public EncoderException(String msg) {
        super(msg);
    }
}
