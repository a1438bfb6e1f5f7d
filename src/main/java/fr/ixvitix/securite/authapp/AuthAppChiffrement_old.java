/*
 * Reads the digest algorithm and cryptographic provider names from configuration, keeping the
 * defaults MD5 and BC when a parameter is absent, then logs the resulting values at debug level.
 */
package fr.ixvitix.securite.authapp;

import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.provider.AuthAppProvider;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestion des jetons signés d'authentification (AuthApp).
 *
 */
public class AuthAppChiffrement_old {

    private static final Logger log = LoggerFactory
            .getLogger(AuthAppChiffrement_old.class);

    /**
     * Algorithme de digest.
     */
    private String algorithmDigest = "MD5";

    /**
     * Provider cryptographique.
     */
    private String algorithmProvider = "BC";

    /**
     * Constructeur.
     *
     * @param crypto Gestionnaire d'éléments cryptographiques
     * @param parametres Paramètres de configuration
     * @throws AuthAppException
     */
    public AuthAppChiffrement_old(AuthAppProvider crypto, ReaderParametersProvider parametres)
    throws AuthAppException {
        // Both arguments must be non-null: parametres is read first, then crypto.
        super();

        // récupération des paramètres
        if (parametres.getString(Commun.PARAM_AUTHAPP_ALGORITHM_DIGEST)
                != null) {
            // The null check above keeps the default value when the parameter is not set;
            // getString is called a second time to fetch it.
            algorithmDigest = parametres
                    .getString(Commun.PARAM_AUTHAPP_ALGORITHM_DIGEST);
        }
        if (parametres.getString(Commun.PARAM_AUTHAPP_ALGORITHM_PROVIDER)
                != null) {
            algorithmProvider = parametres
                    .getString(Commun.PARAM_AUTHAPP_ALGORITHM_PROVIDER);
        }

        // The guard skips building the concatenated message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("AuthAppChiffrement() : " + Commun.PARAM_AUTHAPP_ALGORITHM_DIGEST
                    + "='" + algorithmDigest + "' - "
                    + Commun.PARAM_AUTHAPP_ALGORITHM_PROVIDER + "='"
                    + algorithmProvider + "'");
        }

        // crypto is dereferenced here, so a null crypto fails with a NullPointerException only
        // after the configuration has been read.
        if (crypto.getIdApplication() != null) {
        }

    }
}
