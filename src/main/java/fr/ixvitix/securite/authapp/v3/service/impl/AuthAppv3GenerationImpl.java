package fr.ixvitix.securite.authapp.v3.service.impl;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import fr.ixvitix.securite.authapp.Commun;
import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.provider.AuthAppProvider;
import fr.ixvitix.securite.authapp.provider.FichierAuthAppProvider;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureException;
import fr.ixvitix.securite.authapp.v3.service.IAuthAppv3Generation;
import fr.ixvitix.securite.authapp.v3.utils.DateUtils;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe expertisée 'Gestion' pour la génération de jeton AuthApp
 *
 */
public class AuthAppv3GenerationImpl implements IAuthAppv3Generation {

    /** LOGGER */
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthAppv3GenerationImpl.class);

    /** Service de récupération des clés */
    private AuthAppProvider authAppProvider;

    /** Les paramètres chargés de la configuration **/
    private ReaderParametersProvider parametres;

    /**
     * Constructeur permettant d'instancier la classe en attendant en paramètre le lecteur
     * de configuration {@link ReaderParametersProvider}
     *
     */
    public AuthAppv3GenerationImpl(ReaderParametersProvider parametres) {
        // The parameters are kept so that the two-argument genererClaimsJeton can read the
        // validity duration from them later.
        this.parametres = parametres;

        // A failure to load the key store is only logged. The object is still built with no
        // provider, and signerJeton then rejects every token with AuthAppv3SignatureException.
        if (this.authAppProvider == null) {
            try {
                this.authAppProvider = new FichierAuthAppProvider(parametres.getString(Commun.PARAM_AUTHAPP_NOM_APP),
                        parametres.getString(Commun.PARAM_AUTHAPP_REP_CLES),
                        parametres.getString(Commun.PARAM_AUTHAPP_PASSWD));
            } catch (AuthAppException pAuthAppException) {
                LOGGER.error("Erreur lors de l'initialisation du provider de gestion des clés",
                        pAuthAppException);
            }
        }
    }

    /**
    * Constructeur de la classe permettant d'init le provider de gestion des clés
    *
    * @param nom_app le nom de l'application pour choisir la fichier .p12
    * @param repertoireCle le répertoire de chargement des clés
    * @param mdp le mdp pour déverouiller le fichier .p12
    *
    */
   public AuthAppv3GenerationImpl( String nom_app, String repertoireCle, String mdp) {

       if (this.authAppProvider == null) {
           try {
               this.authAppProvider = new FichierAuthAppProvider(nom_app, repertoireCle, mdp);
           } catch (AuthAppException pAuthAppException) {
               // As in the other constructor, the failure is only logged, and signing later fails
               // with AuthAppv3SignatureException.
               LOGGER.error("Erreur lors de l'initialisation du provider de gestion des clés",
                       pAuthAppException);
           }
       }
   }

    /**
     * {@inheritDoc}
     */
    @Override
    public final JWSHeader genererEnteteJeton(String pKid) {

        // RS256 must match the RSASSASigner used in signerJeton. Only typ and kid are set; the
        // null arguments leave the other header parameters absent.
        return new JWSHeader(JWSAlgorithm.RS256, JOSEObjectType.JWT, null, null, null, null,
                                    null, null, null, null, pKid, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final JWTClaimsSet genererClaimsJeton(String pIssuer, List<String> pListeAudience) {

    	// The duration comes from "securite.authapp.v3.duree.validite". A missing or blank value,
    	// or no parametres (three-string constructor), falls back to the default in the
    	// three-argument overload.
    	return genererClaimsJeton(pIssuer, pListeAudience, parametres == null ? null : parametres.getString(Commun.PARAM_DUREE_VALIDITE_JETON_V3));
    	
    	}


    /**
     * {@inheritDoc}
     */
    @Override
    public final JWTClaimsSet genererClaimsJeton(String pIssuer, List<String> pListeAudience, String dureeValiditeString) {
    	int dureeValidite;
    	
    	if (StringUtils.isBlank(dureeValiditeString)) {
    		dureeValidite = 60; // valeur par défaut si la durée n'est pas renseignée
    	} else {
    		// A non-numeric value makes Integer.valueOf throw NumberFormatException, which reaches
    		// the caller unchanged.
    		dureeValidite = Integer.valueOf(dureeValiditeString);
    	}

        // Each call draws a new random UUID for jti, so two claims sets built from the same inputs
        // still differ in jti.
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder();
        // The same instant is used for iat, nbf and as the base of exp, so iat equals nbf. The
        // validation side rejects an nbf later than iat.
        Date now = new Date();
        //Issuer
        claims.issuer(pIssuer);
        //Audience
        claims.audience(pListeAudience);
        //IssuedAt
        claims.issueTime(now);
        //NotBefore
        claims.notBeforeTime(now);
        //ExpirationTime
        claims.expirationTime(DateUtils.ajouterDelai(now, dureeValidite));
        //JTI - utilisation du UUID
        claims.jwtID(UUID.randomUUID().toString());

        return claims.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void signerJeton(SignedJWT pJeton) throws AuthAppv3SignatureException {

        if (authAppProvider == null) {
            throw new AuthAppv3SignatureException("Le provider permettant de récupérer la clé privée "
                    + "n'a pas correctement été initialisé");
        }

        RSAPrivateKey privateKey = null;

        try {
            // The cast throws ClassCastException if the provider returns a key that is not RSA.
            privateKey = (RSAPrivateKey) authAppProvider.getPrivateKey();
        } catch (AuthAppException pAuthAppException) {
            throw new AuthAppv3SignatureException("Erreur lors de la récupéreration de la clé privée : ", pAuthAppException);
        }


        // A provider that returns no key is reported with the kid, rather than passing null to the
        // signer.
        if (privateKey == null) {
            String message = "Erreur lors de la signature du jeton. La clé privée n'a pas été récupérée - KID : "
                    + pJeton.getHeader().getKeyID();

            //Log
            LOGGER.error(message);

            throw new AuthAppv3SignatureException(message);
        }

        // Création de l'objet de signature
        boolean allowWeakKeys = true;
        JWSSigner signer = new RSASSASigner(privateKey, allowWeakKeys); // allow weak key size
        try {
            pJeton.sign(signer);
        } catch (JOSEException pJOSEException) {
            //Construire le message d'erreur
            String message = "Une erreur est survenue lors de la signature du jeton - KID : " + pJeton.getHeader().getKeyID();
            //Log
            LOGGER.error(message, pJOSEException);

            throw new AuthAppv3SignatureException(message, pJOSEException);
        }
    }

}
