package fr.ixvitix.securite.authapp.v3.constantes;

/**
 * 
 * AuthAppConstantes.java
 *
 */
public final class AuthAppConstantes {

	/**
	 * Issuer
	 */
	public static final String CLAIM_ISSUER_CODE = "iss";
	/**
	 * The short codes are the registered JWT claim names and the long names are their labels,
	 * used by ClaimEnum.
	 */
	public static final String CLAIM_ISSUER_NAME = "Issuer";
	
	/**
	 * Audience
	 */
	public static final String CLAIM_AUDIENCE_CODE = "aud";
	public static final String CLAIM_AUDIENCE_NAME = "Audience";
	
	/**
	 * IAT
	 */
	public static final String CLAIM_ISSUED_AT_CODE = "iat";
	public static final String CLAIM_ISSUED_AT_NAME = "Issued At";
	
	/**
	 * NBF
	 */
	public static final String CLAIM_NOT_BEFORE_CODE = "nbf";
	public static final String CLAIM_NOT_BEFORE_NAME = "Not Before";
	
	/**
	 * EXP
	 */
	public static final String CLAIM_EXPIRATION_TIME_CODE = "exp";
	public static final String CLAIM_EXPIRATION_TIME_NAME = "Expiration Time";
	
	/**
	 * JTI
	 */
	public static final String CLAIM_JWT_ID_CODE = "jti";
	public static final String CLAIM_JWT_ID_NAME = "JWT ID";
	
	/**
	 * En-tête AuthApp v2 transmettant le jeton
	 */
	public static final String NOM_ENTETE_JETON_AUTHAPP_V2= "X-Jeton-AuthApp";
	
	/**
	 * En-tête AuthApp v3 transmettant le jeton
	 */
	public static final String NOM_ENTETE_JETON_AUTHAPP_V3 = "Authorization";
	
	/**
	 * Mecanisme d'authentification par Jeton
	 */
	public static final String MECANISME_AUTHENTIFICATION_JETON = "Bearer ";
	
	/**
	 * En-tête transmettant l'ID de la requête
	 */
	public static final String NOM_ENTETE_REQ_ID = "X-AuthApp-ReqID";
		
	/**
	 * Make the constants class not instanciable
	 */
	private AuthAppConstantes() {
		// The private constructor means only the static fields are ever used.
		super();

	}
	
}
