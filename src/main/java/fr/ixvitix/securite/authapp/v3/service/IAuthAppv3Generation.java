package fr.ixvitix.securite.authapp.v3.service;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureException;

import java.util.List;

/**
 * 
 * IAuthAppv3Generation.java
 *
 */
public interface IAuthAppv3Generation {
	
	/**
	 * Permet de générer l'entête du jeton à signer
	 * @return l'entête du jeton à signer
	 */
	public JWSHeader genererEnteteJeton(String nomApp);
	
	/**
	 * Permet de générer les claims du jeton à signer
	 * @param pListeAudience la liste des audiences
	 * @return les claims du jeton à signer
	 */
	public JWTClaimsSet genererClaimsJeton(String nomApp, List<String> pListeAudience);
	
	/**
	 * Permet de générer les claims du jeton à signer
	 * @param pListeAudience la liste des audiences
	 * @param dureeValiditeString durée de validité de la connexion
	 * @return les claims du jeton à signer
	 */
	public JWTClaimsSet genererClaimsJeton(String nomApp, List<String> pListeAudience, String dureeValiditeString);
	
	/**
	 * Permet de signer le jeton passé en paramètre. Le jeton en paramètre est le jeton modifié, avec sa signature.
	 * @param pJeton le jeton à signer
	 * @throws AuthAppv3SignatureException 
	 */
	public void signerJeton(SignedJWT pJeton) throws AuthAppv3SignatureException;

}
