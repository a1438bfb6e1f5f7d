package fr.ixvitix.securite.authapp;

import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.exception.ExpiredTokenAuthAppException;
import fr.ixvitix.securite.authapp.exception.InavalidTokenAuthAppException;
import fr.ixvitix.securite.authapp.provider.FichierAuthAppProvider;
import fr.ixvitix.securite.authapp.v3.constantes.AuthAppConstantes;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3ClaimInvalideException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3Exception;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureInvalideException;
import fr.ixvitix.securite.authapp.v3.service.IAuthAppV3;
import fr.ixvitix.securite.authapp.v3.service.impl.AuthAppV3Impl;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JetonAuthAppUtil {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(JetonAuthAppUtil.class);

	/**
	 * Creation d'un jeton AuthAPP
	 *
	 * @param nomApp        nom de l'appication cliente
	 * @param repCles       repertoire ou se trouve les clés de l'application
	 * @param passeClePrivee pass du keystore
	 * @return un tableau d'octets correspondant à un jeton AuthAPP
	 */
	public static byte[] genererJetonV2(String nomApp,
			String repCles, String passeClePrivee) {

		// Stays null when AuthAppException is raised, because the exception is printed and not
		// rethrown. Callers must check for null.
		byte[] jetonV2 = null;

		try {

			AuthAppSignature authAppSign = new AuthAppSignature(
					new FichierAuthAppProvider(nomApp, repCles,
							passeClePrivee));
			jetonV2 = authAppSign.CreerJeton();

		} catch (AuthAppException e) {
			e.printStackTrace();
		}

		return jetonV2;

	}

	/**
	 * Creation d'un jeton AuthAPP
	 *
	 * @param nomApp        nom de l'appication cliente
	 * @param repCles       repertoire ou se trouve les clés de l'application
	 * @param passeClePrivee pass du keystore
	 * @return une chaine base 64 correspondant à un jeton AuthAPP
	 */
	public static String genererJetonV2B64(String nomApp, String repCles,
			String passeClePrivee) {

		// Null is returned on AuthAppException, as in genererJetonV2.
		String jetonB64 = null;

		try {

			AuthAppSignature authAppSign = new AuthAppSignature(
					new FichierAuthAppProvider(nomApp, repCles,
							passeClePrivee));
			jetonB64 = authAppSign.CreerJetonB64();

		} catch (AuthAppException e) {
			e.printStackTrace();
		}

		return jetonB64;

	}

	/**
	 * Creation d'un jeton AuthApp v3
	 * 
	 * @param parametres
	 * @param pListeAudience
	 * @return un jeton AuthApp v3
	 * @throws AuthAppv3Exception
	 * @throws AuthAppv3SignatureException
	 */
	public static String genererJetonV3(
			ReaderParametersProvider parametres,
			List<String> pListeAudience) throws AuthAppv3Exception,
			AuthAppv3SignatureException {

		// A new instance per call, built from this call's parametres.
		IAuthAppV3 authAppv3 = new AuthAppV3Impl(parametres);

		LOGGER.debug("creation impl AuthAPP");

		return authAppv3.creerJeton(pListeAudience);
	}
	
	/**
	 * Creation d'un jeton AuthApp v3
	 * 
	 * @param pListeAudience
	 * @param isEnteteV3
	 * @param nom_app
	 * @param repertoireCle
	 * @param mdp
	 * @param dureeValiditeString
	 * @return un jeton AuthApp v3
	 * @throws AuthAppv3Exception
	 * @throws AuthAppv3SignatureException
	 */
	public static String genererJetonV3(List<String> pListeAudience, Boolean isEnteteV3, String nom_app, String repertoireCle, String mdp, String dureeValiditeString) throws AuthAppv3Exception, AuthAppv3SignatureException  {
		// A new instance per call. isEnteteV3 and nom_app go to the constructor; the key directory,
		// password and validity go to creerJeton.
		IAuthAppV3 authAppv3 = new AuthAppV3Impl(isEnteteV3, nom_app);
		
		LOGGER.debug("creation impl AuthAPP");
			 
		return authAppv3.creerJeton(pListeAudience, nom_app, repertoireCle, mdp, dureeValiditeString );
	}

	/**
	 * Verifie que le jeton pass est valide
	 *
	 * @return le nom de l'application cliente contenu dans le jeton
	 * @throws InavalidTokenAuthAppException
	 * @throws ExpiredTokenAuthAppException
	 */
	public static String validerJetonAuthAppB64(String dossierCle,
			String jetonB64) throws AuthAppException,
			ExpiredTokenAuthAppException, InavalidTokenAuthAppException {

		AuthAppVerification authAppVerification = new AuthAppVerification(
				new FichierAuthAppProvider(dossierCle));

		// Verification exceptions, including expired or invalid token, reach the caller unchanged.
		return authAppVerification.VerifierJetonB64(jetonB64);
	}

	/**
	 * Verifie que le jeton pass est valide
	 *
	 * @return le nom de l'application cliente contenu dans le jeton
	 * @throws InavalidTokenAuthAppException
	 * @throws ExpiredTokenAuthAppException
	 */
	public static String validerJetonAuthApp(String dossierCle, byte[] jeton)
			throws AuthAppException, ExpiredTokenAuthAppException,
			InavalidTokenAuthAppException {

		AuthAppVerification authAppVerification = new AuthAppVerification(
				new FichierAuthAppProvider(dossierCle));

		return authAppVerification.VerifierJeton(jeton);
	}

	/**
	 * Validation du jeton applicatif et renvoi de la requete dechiffree
	 *
	 * @param dossierCle
	 * @param jeton
	 * @return la requete dechiffree
	 * @throws AuthAppException
	 */
	public static Object validerJetonApplicatif(String dossierCle,
			String jeton) throws AuthAppException {
		AuthAppVerification authAppVerification = new AuthAppVerification(
				new FichierAuthAppProvider(dossierCle));

		return authAppVerification.VerifierJetonApplicatif(jeton);
	}

	/**
	 * Validation du jeton authApp 3
	 * 
	 * @param parametres
	 * @param pListeAudience
	 * @param pJeton
	 * @return le resultat de la validation du jeton
	 * @throws AuthAppv3Exception
	 * @throws AuthAppv3SignatureInvalideException
	 * @throws AuthAppv3ClaimInvalideException
	 */
	public static String validerJetonV3(ReaderParametersProvider parametres,
			List<String> pListeAudience, String pJeton)
			throws AuthAppv3Exception, AuthAppv3SignatureInvalideException, AuthAppv3ClaimInvalideException {

		// A new instance is built on every call, as for generation.
		IAuthAppV3 authAppv3 = new AuthAppV3Impl(parametres);

		return authAppv3.validerJeton(pJeton, pListeAudience);
	}
	
	/**
	 * Validation du jeton authApp 3 avec les cles du repertoire indique
	 * 
	 * @param isEnteteV3
	 * @param pListeAudience
	 * @param pJeton
	 * @param repertoireCles
	 * @return le resultat de la validation du jeton
	 * @throws AuthAppv3Exception
	 * @throws AuthAppv3SignatureInvalideException
	 * @throws AuthAppv3ClaimInvalideException
	 */
	public static String validerJetonV3(Boolean isEnteteV3, List<String> pListeAudience, String pJeton, String repertoireCles) throws AuthAppv3Exception, AuthAppv3SignatureInvalideException, AuthAppv3ClaimInvalideException {
		// This is also a new instance per call. The key directory goes to validerJeton rather than
		// to the constructor.
		AuthAppV3Impl authAppv3 = new AuthAppV3Impl(isEnteteV3);
		return authAppv3.validerJeton(pJeton, pListeAudience, repertoireCles);
	}
	
	/**
	 * Renvoie le nom de l'entete HTTP portant le jeton
	 * 
	 * @param isEnteteV3
	 * @return le nom de l'entete
	 */
	public static String getJetonRequestHeader(boolean isEnteteV3){
		String header;
	    // The v3 token travels in the standard Authorization header, while the other format uses
	    // X-Jeton-AuthApp.
	    if (isEnteteV3){
	            header = AuthAppConstantes.NOM_ENTETE_JETON_AUTHAPP_V3;
	    } else{
	            header = AuthAppConstantes.NOM_ENTETE_JETON_AUTHAPP_V2;
	    }
	    return header;
	}
}
