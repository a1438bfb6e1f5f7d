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
        // The configuration overrides the MD5 digest and BC provider defaults only when a key is
        // present (non-null).
        super();

        // récupération des paramètres
        if (parametres.getString("authapp.algorithm.digest")
                != null) {
            algorithmDigest = parametres
                    .getString("authapp.algorithm.digest");
        }
        if (parametres.getString("authapp.algorithm.provider")
                != null) {
            algorithmProvider = parametres
                    .getString("authapp.algorithm.provider");
        }

        // Logs the effective values, after any override from the configuration.
        if (log.isDebugEnabled()) {
            log.debug("AuthAppChiffrement() : " + "authapp.algorithm.digest"
                    + "='" + algorithmDigest + "' - "
                    + "authapp.algorithm.provider" + "='"
                    + algorithmProvider + "'");
        }

        if (crypto.getIdApplication() != null) {
        }

    }
}
