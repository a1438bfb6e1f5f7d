/*
 * Checked exception that extends Exception directly, outside the AuthAppException hierarchy; its
 * constructors forward an optional message and an optional Error or Exception cause.
 */
package fr.ixvitix.securite.authapp.exception;

public class InavalidTokenAuthAppException extends Exception {

    public InavalidTokenAuthAppException() {
        super();
    }

    public InavalidTokenAuthAppException(String msg) {
        super(msg);
    }

    public InavalidTokenAuthAppException(String msg, Error e) {
        super(msg, e);
    }

    public InavalidTokenAuthAppException(String msg, Exception e) {
        super(msg, e);
    }
}
