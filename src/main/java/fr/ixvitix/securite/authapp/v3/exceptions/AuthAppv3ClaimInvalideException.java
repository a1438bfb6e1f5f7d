/*
 * Checked exception raised when a token claim fails validation, carrying the ClaimEnum of the
 * failing claim so a caller can tell which check rejected the token.
 */
package fr.ixvitix.securite.authapp.v3.exceptions;

import fr.ixvitix.securite.authapp.v3.constantes.ClaimEnum;

/**
 * 
 * AuthAppv3ClaimInvalideException.java
 *
 */
public class AuthAppv3ClaimInvalideException extends Exception {
	
	private static final long serialVersionUID = 977500126277606823L;

	/**
	 * Null when no single claim is to blame, as when controlerClaimsJeton finds no claim set, or
	 * after the no-argument constructor.
	 */
	private ClaimEnum claimEnErreur;
	
	public AuthAppv3ClaimInvalideException() {
		
		super();
		
	}
	
	public AuthAppv3ClaimInvalideException(ClaimEnum pClaimEnum, String pMessage) {
		
		super(pMessage);
	    
	    setClaimEnErreur(pClaimEnum);
	    
	}
	
	public AuthAppv3ClaimInvalideException(ClaimEnum pClaimEnum, String pMessage, Exception pException) {
		
		super(pMessage,pException);
	    
	    setClaimEnErreur(pClaimEnum);
	    
	}

	/**
	 * getter
	 * @return the claimEnErreur
	 */
	public ClaimEnum getClaimEnErreur() {
		return claimEnErreur;
	}

	/**setter
	 * Positionne la valeur de l'attribut claimEnErreur
	 * @param pClaimEnErreur the claimEnErreur to set
	 */
	public void setClaimEnErreur(ClaimEnum pClaimEnErreur) {
		this.claimEnErreur = pClaimEnErreur;
	}

}
