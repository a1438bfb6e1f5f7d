/*
 * Checked exception whose class name starts with a lowercase letter; it extends Exception, not
 * AuthAppException, and its constructors only forward message and cause to the superclass.
 */
package fr.ixvitix.securite.authapp.exception;

public class repertoireInvalideAuthAppException extends Exception {

    public repertoireInvalideAuthAppException() {
        super();
    }

    public repertoireInvalideAuthAppException(String msg) {
        super(msg);
    }

    public repertoireInvalideAuthAppException(String msg, Error e) {
        super(msg, e);
    }

    public repertoireInvalideAuthAppException(String msg, Exception e) {
        super(msg, e);
    }
}
