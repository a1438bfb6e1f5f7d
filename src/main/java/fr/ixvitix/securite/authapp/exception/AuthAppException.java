/*
 * Checked exception with no behaviour of its own; its constructors pass the message and an
 * optional Error or Exception cause to Exception.
 */
package fr.ixvitix.securite.authapp.exception;

public class AuthAppException extends Exception {

    public AuthAppException() {
        super();
    }

    public AuthAppException(String msg) {
        super(msg);
    }

    public AuthAppException(String msg, Error e) {
        super(msg, e);
    }

    public AuthAppException(String msg, Exception e) {
        super(msg, e);
    }
}
