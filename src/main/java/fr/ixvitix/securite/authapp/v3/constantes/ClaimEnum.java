package fr.ixvitix.securite.authapp.v3.constantes;

/**
 * 
 * ClaimEnum.java
 *
 */
public enum ClaimEnum {

	/**
	 * Each constant takes (name, code), in that order. The getters and both lookups depend on the
	 * order.
	 */
	CLAIM_ISSUER("Issuer","iss"),
	CLAIM_AUDIENCE("Audience","aud"),
	CLAIM_ISSUED_AT("Issued At","iat"),
	CLAIM_NOT_BEFORE("Not Before","nbf"),
	CLAIM_EXPIRATION_TIME("Expiration Time","exp"),
	CLAIM_JWT_ID("JWT ID","jti");
	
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
		
		ClaimEnum claim = null;
		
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
