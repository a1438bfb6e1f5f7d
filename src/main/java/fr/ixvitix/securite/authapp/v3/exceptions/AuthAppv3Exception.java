/*
 * General checked exception of the token service, thrown by AuthAppV3Impl for a blank application
 * name, a blank or unparsable token and an unknown random algorithm.
 */
package fr.ixvitix.securite.authapp.v3.exceptions;

/**
 * 
 * AuthAppv3Exception.java
 *
 */
public class AuthAppv3Exception extends Exception {
	
	private static final long serialVersionUID = -477508053300737788L;

	public AuthAppv3Exception() {
		
		super();
		
	}
	
	public AuthAppv3Exception(String pMessage) {
		
		super(pMessage);
	   
	}
	
	public AuthAppv3Exception(String pMessage, Exception pException) {
		
		super(pMessage,pException);
	    
	}

}
