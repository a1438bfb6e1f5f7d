package fr.ixvitix.securite.authapp.v3.service;

import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3ClaimInvalideException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3Exception;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureInvalideException;

import java.util.List;

/**
 * 
 * IAuthAppV3.java
 *
 */
public interface IAuthAppV3 {
	
	/**
	 * Permet de créer un jeton signé JWT à la version 3 d'AuthApp
	 * @param pListeAudience la liste des audiences
	 * @return le jeton généré
	 * @throws AuthAppv3Exception lance une exception générale de type inattendue
	 * @throws AuthAppv3SignatureException 
	 */
	public String creerJeton(List<String> pListeAudience) throws AuthAppv3Exception, AuthAppv3SignatureException;
	
	/**
	 * Permet de créer un jeton signé JWT à la version 3 d'AuthApp
	 * @param pListeAudience la liste des audiences
	 * @param nom_app nom de l'application
	 * @param repertoireCle repertoire où se trouve le certificat
	 * @param mdp mot de passe
	 * @param dureeValiditeString durée de validité du jeton
	 * @return le jeton généré
	 * @throws AuthAppv3Exception lance une exception générale de type inattendue
	 * @throws AuthAppv3SignatureException 
	 */
	public String creerJeton(List<String> pListeAudience, String nom_app, String repertoireCle, String mdp, String dureeValiditeString) throws AuthAppv3Exception, AuthAppv3SignatureException;
	
	/**
	 * Permet de valider le jeton passé en paramètre. En cas d'erreur, une exception précise dans la nature de l'erreur est levée.
	 * @param pJeton le jeton à valider
	 * @param pListeAudience la liste des audiences
	 * @return une chaine non Null contenant le nom de l'application émettrice du jeton si la validation a réussi
	 * @throws AuthAppv3SignatureInvalideException 
	 * @throws AuthAppv3Exception 
	 * @throws AuthAppv3ClaimInvalideException 
	 */
	public String validerJeton(String pJeton, List<String> pListeAudience) throws AuthAppv3Exception, AuthAppv3SignatureInvalideException, AuthAppv3ClaimInvalideException;
	
	/**
	 * Permet de valider le jeton passé en paramètre. En cas d'erreur, une exception précise dans la nature de l'erreur est levée.
	 * @param pJeton le jeton à valider
	 * @param pListeAudience la liste des audiences
	 * @param repertoirCleSrv répertoire où se trouve le certificat serveur
	 * @return une chaine non Null contenant le nom de l'application émettrice du jeton si la validation a réussi
	 * @throws AuthAppv3SignatureInvalideException 
	 * @throws AuthAppv3Exception 
	 * @throws AuthAppv3ClaimInvalideException 
	 */
	public String validerJeton(String pJeton, List<String> pListeAudience, String repertoirCleSrv) throws AuthAppv3Exception, AuthAppv3SignatureInvalideException, AuthAppv3ClaimInvalideException;
	
	/**
	 * Permet de récupérer le nom de l'entête HTTP utilisé pour véhiculer le jeton en fonction de la version choisie pour AuthApp
	 * @return
	 */
	public String getJetonRequestHeader();
	
	/**
	 * Méthode de génération de l'identifiant de corrélation des requêtes HTTP via le nom de l'APP suivi d'un tiret
	 * bas, suivi d'un nombre aléatoire de 16 bytes (128 bits) convertis en Hexa Décimal sur 32 caractères
	 * exemple : AuthApp_10E934BF9EA30C828A0F2AF6F4F619E4
	 *
	 * @return : l'identifiant de corrélation des requêtes HTTP
	 * @throws AuthAppv3Exception
	 */
	public String genererIdCorrelation() throws AuthAppv3Exception;
	
	/**
	 * Permet de récupérer le nom de l'entête HTTP utilisé pour véhiculer l'ID de la requête
	 * @return
	 */
	public String getRequestIdRequestHeader();
	
}
