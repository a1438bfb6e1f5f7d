/*
 * Unchecked exception thrown by key loading and encryption code, with or without a message.
 */
package fr.ixvitix.securite.chiffrement;

public class ChiffrementUtilException extends RuntimeException {
    private static final long serialVersionUID = -1960429420700236736L;
        
    public ChiffrementUtilException() {
    }

    public ChiffrementUtilException(String msg) {
        super(msg);
    }
}
