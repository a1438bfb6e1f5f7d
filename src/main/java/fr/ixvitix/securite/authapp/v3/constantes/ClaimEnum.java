/*
 * Pairs each registered JWT claim code (issuer, audience, issued at, not before, expiration time,
 * JWT ID) with a readable label taken from AuthAppConstantes. Two lookup methods map a label or a
 * code back to its constant by scanning values(). AuthAppv3ClaimInvalideException carries one of
 * these constants to say which claim failed validation.
 */
package fr.ixvitix.securite.authapp.v3.constantes;

/**
 * 
 * ClaimEnum.java
 *
 */
public enum ClaimEnum {

	CLAIM_ISSUER(AuthAppConstantes.CLAIM_ISSUER_NAME,AuthAppConstantes.CLAIM_ISSUER_CODE),
	CLAIM_AUDIENCE(AuthAppConstantes.CLAIM_AUDIENCE_NAME,AuthAppConstantes.CLAIM_AUDIENCE_CODE),
	CLAIM_ISSUED_AT(AuthAppConstantes.CLAIM_ISSUED_AT_NAME,AuthAppConstantes.CLAIM_ISSUED_AT_CODE),
	CLAIM_NOT_BEFORE(AuthAppConstantes.CLAIM_NOT_BEFORE_NAME,AuthAppConstantes.CLAIM_NOT_BEFORE_CODE),
	CLAIM_EXPIRATION_TIME(AuthAppConstantes.CLAIM_EXPIRATION_TIME_NAME,AuthAppConstantes.CLAIM_EXPIRATION_TIME_CODE),
	CLAIM_JWT_ID(AuthAppConstantes.CLAIM_JWT_ID_NAME,AuthAppConstantes.CLAIM_JWT_ID_CODE);
	
	private String nomClaim;
	private String codeClaim;
	
	private ClaimEnum(String pNomClaim, String pCodeClaim) {
		
		this.nomClaim = pNomClaim;
		
		this.codeClaim = pCodeClaim;
	
	}
	
	/**
	 * 
	 * getValueByNomClaim
	 * @param pNomClaim
	 * @return
	 */
	public ClaimEnum getValueByNomClaim(String pNomClaim) {
		
		// Stays null when nothing matches, including for a null argument, because equals on a
		// stored label with null is false.
		ClaimEnum claim = null;
		
		// The scan does not stop at a match; the labels are all distinct, so at most one constant
		// is assigned.
		for (ClaimEnum myEnum : values()) {
			
			if(myEnum.getNomClaim().equals(pNomClaim)) {
				
				claim = myEnum;
				
			}
			
		}
		
		return claim;
		
	}

	/**
	 * 
	 * getValueByCodeClaim
	 * @param pCodeClaim
	 * @return
	 */
	public ClaimEnum getValueByCodeClaim(String pCodeClaim) {
		
		ClaimEnum claim = null;
		
		for (ClaimEnum myEnum : values()) {
			
			if(myEnum.getCodeClaim().equals(pCodeClaim)) {
				
				claim = myEnum;
				
			}
			
		}
		
		return claim;
		
	}
	/**getter
	 * 
	 * @return the nomClaim
	 */
	public String getNomClaim() {
		return nomClaim;
	}

	/**getter
	 * 
	 * @return the codeClaim
	 */
	public String getCodeClaim() {
		return codeClaim;
	}
}
