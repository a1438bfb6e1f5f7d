/*
 * Checked exception declared by token creation and by signerJeton for failures while signing; it
 * carries only a message and an optional cause.
 */
package fr.ixvitix.securite.authapp.v3.exceptions;

/**
 * 
 * AuthAppv3SignatureException.java
 *
 */
public class AuthAppv3SignatureException extends Exception {
	
	private static final long serialVersionUID = -477508053300737788L;

	public AuthAppv3SignatureException() {
		
		super();
		
	}
	
	public AuthAppv3SignatureException(String pMessage) {
		
		super(pMessage);
	    
	}
	
	public AuthAppv3SignatureException(String pMessage, Exception pException) {
		
		super(pMessage,pException);
	    
	}

}
