/*
 * Rejects replayed identifiers by remembering the last 2000 accepted ones in a circular array;
 * identifiantValide searches the array, then stores a new identifier at the write index, which
 * wraps to zero when the array is full.
 */
package fr.ixvitix.securite.authapp;

/**
 * Anti-rejeux.
 *
 */
public class AntiRejeuxImpl implements AntiRejeux {

    /** Table de mémorisation des identifiants */
    private String[] tableau;

    /** Taille de la table. */
    private final int maxCapacite = 2000;

    /**
     * Next slot to write; after wrapping, the oldest entries are overwritten in order.
     */
    private int index = 0;

    /**
     * Constructeur.
     */
    public AntiRejeuxImpl() {
        tableau = new String[maxCapacite];
    }

    /*
     * (non-Javadoc)
     * @see fr.ixvitix.securite.authapp.AntiRejeux#identifiantValide(java.lang.String)
     */
    @Override
    public synchronized boolean identifiantValide(String identifiant) {
        if (identifiant == null) {
            return false;
        }
        if (!identifiantDansLeTableau(identifiant)) {
            memoriseIdentifiant(identifiant);
            return true;
        }
        // Identifiant déjà vu
        return false;
    }

    private boolean identifiantDansLeTableau(final String identifiant) {
        // Contrôle identifiant
        for (int i = 0; i < maxCapacite; i++) {
            // Slots fill from index zero, so the first null marks the end of the used part; after
            // a wrap every slot is non-null and the whole array is scanned.
            if (tableau[i] == null) {
                return false;
            } else {
                if (identifiant.compareTo(tableau[i]) == 0) {
                    // Identifiant déjà présent
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized void memoriseIdentifiant(final String identifiant) {
        tableau[index++] = identifiant;
        if (index >= maxCapacite) {
            index = 0;
        }

    }
}
