package fr.ixvitix.securite.authapp;

/**
 * Authapp : Anti-rejeux.
 *
 */
public interface AntiRejeux {

    /**
     * Retourne Vrai si l'identifiant n'a pas encore été observé.
     * <p>
     * Mémorisation des identifiants observés dans une table circulaire de 2000
     * éléments. Contrôle si l'identifiant n'est pas déjà dans cette table. Si
     * identifiant non présent, ajout dans la table.
     * </p>
     *
     * @param identifiant Identifiant ou Nonce
     * @return Vrai si identifiant n'a jamais été utilisé
     */
    boolean identifiantValide(String identifiant);
}
