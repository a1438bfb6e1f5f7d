package fr.ixvitix.commons.codec;

/**
 * DecoderException levée par un décodeur en cas d'erreur de décodage.
 *
 */
public class DecoderException extends Exception {

    public DecoderException() {
        super();
    }

    public DecoderException(String msg) {
        super(msg);
    }
}
