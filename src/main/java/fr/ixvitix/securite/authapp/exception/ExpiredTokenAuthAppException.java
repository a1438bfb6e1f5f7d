/*
 * Checked exception that extends Exception, not AuthAppException, so it must be caught or declared
 * separately; its constructors forward the message and an Error or Exception cause.
 */
package fr.ixvitix.securite.authapp.exception;

public class ExpiredTokenAuthAppException extends Exception {

    public ExpiredTokenAuthAppException() {
        super();
    }

    public ExpiredTokenAuthAppException(String msg) {
        super(msg);
    }

    public ExpiredTokenAuthAppException(String msg, Error e) {
        super(msg, e);
    }

    public ExpiredTokenAuthAppException(String msg, Exception e) {
        super(msg, e);
    }
}
