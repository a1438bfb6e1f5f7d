/*
 * Checked exception that extends Exception directly rather than AuthAppException, so a handler for
 * AuthAppException does not catch it; its constructors only forward message and cause.
 */
package fr.ixvitix.securite.authapp.exception;

public class DestinataireInconnuAuthAppException extends Exception {

    public DestinataireInconnuAuthAppException() {
        super();
    }

    public DestinataireInconnuAuthAppException(String msg) {
        super(msg);
    }

    public DestinataireInconnuAuthAppException(String msg, Error e) {
        super(msg, e);
    }

    public DestinataireInconnuAuthAppException(String msg, Exception e) {
        super(msg, e);
    }
}
