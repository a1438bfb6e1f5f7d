package fr.ixvitix.securite.authapp.v3.service;

import com.nimbusds.jwt.SignedJWT;

import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3ClaimInvalideException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureInvalideException;

import java.util.Date;
import java.util.List;

/**
 * 
 * IAuthAppv3Validation.java
 *
 */
public interface IAuthAppv3Validation {
	
	/**
	 * Permet de vérifier la signature du jeton à partir des paramètres de la clef publique du jeton et du certificat du serveur
	 * @param pJeton le jeton à signer
	 * @throws AuthAppv3SignatureInvalideException 
	 */
	public void verifierSignature(SignedJWT pJeton) throws AuthAppv3SignatureInvalideException;

	/**
	 * Permet de valider que le claim audience du jeton est valide
	 * @param pJeton le jeton à controler les claims
	 * @param pListeAudience la liste des audiences
	 * @throws AuthAppv3ClaimInvalideException 
	 */
	public void controlerAudienceJeton(SignedJWT pJeton, List<String> pListeAudience) throws AuthAppv3ClaimInvalideException;
	/**
	 * Permet de valider que le claim not before du jeton est valide. Une exception est lancée en cas de validation négative.
	 * @param pJeton le jeton à controler les claims
	 * @param dateCourante la date du jour
	 * @throws AuthAppv3ClaimInvalideException 
	 */
	public void controlerNotBeforeJeton(SignedJWT pJeton, Date dateCourante) throws AuthAppv3ClaimInvalideException;
	
	/**
	 * Permet de valider que le claim issued at du jeton est valide. Une exception est lancée en cas de validation négative.
	 * @param pJeton le jeton à controler les claims
	 * @param dateCourante la date du jour
	 * @throws AuthAppv3ClaimInvalideException 
	 */
	public void controlerIssuedAtJeton(SignedJWT pJeton, Date dateCourante) throws AuthAppv3ClaimInvalideException;
	
	/**
	 * Permet de valider que le claim expiration time du jeton est valide. Une exception est lancée en cas de validation négative.
	 * @param pJeton le jeton à controler les claims
	 * @param dateCourante la date du jour
	 * @throws AuthAppv3ClaimInvalideException 
	 */
	public void controlerExpirationTimeJeton(SignedJWT pJeton, Date dateCourante) throws AuthAppv3ClaimInvalideException;
	
	/**
	 *  Permet de valider la cohérence entre le CN du certificat de l'AC, le KeyId du JWT et le Issuer du JWT. La chaine
	 * de caractères KID correspond à l'emplacement du certificat client de signature sur le serveur d'authentification.
	 * @param pJeton le jeton à controler
	 * @throws AuthAppv3SignatureInvalideException 
	 */
	public void validerCNfromIssuerAndKid(SignedJWT pJeton) throws AuthAppv3SignatureInvalideException;
	
}
