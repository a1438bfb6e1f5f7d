/*
 * Checked exception thrown by validation for a missing header or kid, a kid resolving outside the
 * certificate directory, and failed signature or CN, issuer and kid checks.
 */
package fr.ixvitix.securite.authapp.v3.exceptions;

/**
 * 
 * AuthAppv3SignatureInvalideException.java
 *
 */
public class AuthAppv3SignatureInvalideException extends Exception {
	
	private static final long serialVersionUID = 977500126277606823L;

	public AuthAppv3SignatureInvalideException() {
		
		super();
		
	}
	
	public AuthAppv3SignatureInvalideException(String pMessage) {
		
		super(pMessage);
	    
	}
	
	public AuthAppv3SignatureInvalideException(String pMessage, Exception pException) {
		
		super(pMessage,pException);
	    
	}

}
