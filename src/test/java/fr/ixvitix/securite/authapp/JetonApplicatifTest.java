/*
 * Tests application tokens that carry a bean's properties: AuthAppSignature builds them with
 * app1's key, and JetonAuthAppUtil or AuthAppVerification check them and rebuild the bean. The
 * tests fix the bracketed text format, the encoding of '=' in values, which getters are carried,
 * encryption for a named recipient, UTC dates, refused values, replay and tampering. Keys and
 * certificates for app1 and app2 come from Cles.dossier().
 */
package fr.ixvitix.securite.authapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixvitix.securite.Cles;
import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.provider.FichierAuthAppProvider;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

/**
 * Jetons applicatifs, en clair et chiffrés pour un destinataire.
 */
class JetonApplicatifTest {

    /** Bean transporté par les jetons. */
    public static class Personne {
        private String nom;
        private String ville;

        /**
         * The public no-argument constructor and the setters sit beside the package-private
         * constructor; verification hands back a Personne filled with the carried values.
         */
        public Personne() {
        }

        Personne(String nom, String ville) {
            this.nom = nom;
            this.ville = ville;
        }

        public String getNom() {
            return nom;
        }

        public void setNom(String nom) {
            this.nom = nom;
        }

        public String getVille() {
            return ville;
        }

        public void setVille(String ville) {
            this.ville = ville;
        }
    }

    /** Bean dont seul le getter sans argument rendant une String est transporté. */
    public static class Commande {
        private String nom;

        public Commande() {
        }

        Commande(String nom) {
            this.nom = nom;
        }

        public String getNom() {
            return nom;
        }

        public void setNom(String nom) {
            this.nom = nom;
        }

        /**
         * This getter returns an int, and the test expects it to be left out of the token even
         * though it is a getter.
         */
        public int getQuantite() {
            return 2;
        }

        /**
         * This getter takes an argument, so it is left out as well; only getNom reaches the token.
         */
        public String getLibelle(String langue) {
            return nom + langue;
        }
    }

    /**
     * Signs with the named application's private key, opened from its .p12 file with the shared
     * test password.
     */
    private AuthAppSignature signature(String app) throws Exception {
        return new AuthAppSignature(new FichierAuthAppProvider(app, Cles.dossier(), Cles.PASSE));
    }

    @Test
    void jetonApplicatifPorteLesGetters() throws Exception {
        String jeton = signature("app1").CreerJetonApplicatif(new Personne("Marie", "a=b"));
        // The header fields come first, naming the issuing application and the format version, and
        // the bean fields follow them.
        assertTrue(jeton.startsWith("[AUTHAPP_NOM_APPLICATION=app1][AUTHAPP_VERSION_JETON=2.0]"));
        assertTrue(jeton.contains("[Nom=Marie]"));
        // An '=' inside a value is written as %3D; the next test shows that the verified bean gets
        // "a=b" back.
        assertTrue(jeton.contains("[Ville=a%3Db]"));
        assertTrue(jeton.contains("[AUTHAPP_SIGNATURE="));
    }

    @Test
    void jetonApplicatifVerifieRendLeBean() throws Exception {
        String jeton = signature("app1").CreerJetonApplicatif(new Personne("Marie", "a=b"));
        Personne p = (Personne) JetonAuthAppUtil.validerJetonApplicatif(Cles.dossier(), jeton);
        assertEquals("Marie", p.getNom());
        assertEquals("a=b", p.getVille());
    }

    @Test
    void jetonChiffrePourLeDestinataire() throws Exception {
        String jeton = signature("app1").CreerJetonApplicatifChiffre(new Personne("Marie", "Nantes"), "app2");
        // The recipient name selects app2's certificate; the clear value must not appear in the
        // token, and a verifier holding app2's key reads it back.
        assertFalse(jeton.contains("Marie"));
        AuthAppVerification verification =
                new AuthAppVerification(new FichierAuthAppProvider("app2", Cles.dossier(), Cles.PASSE));
        Personne p = (Personne) verification.VerifierJetonApplicatif(jeton);
        assertEquals("Marie", p.getNom());
        assertEquals("Nantes", p.getVille());
        // Cles.dossier() holds no certificate for app3, so encrypting for app3 fails.
        assertThrows(AuthAppException.class,
                () -> signature("app1").CreerJetonApplicatifChiffre(new Personne("Marie", "Nantes"), "app3"));
    }

    @Test
    void getterNulNonTexteOuAvecArgumentIgnore() throws Exception {
        String jeton = signature("app1").CreerJetonApplicatif(new Commande("Marie"));
        assertFalse(jeton.contains("Quantite") || jeton.contains("Libelle"));
        assertEquals("Marie", ((Commande) JetonAuthAppUtil.validerJetonApplicatif(Cles.dossier(), jeton)).getNom());

        // A null property must not break encryption, and it comes back as null.
        String chiffre = signature("app1").CreerJetonApplicatifChiffre(new Personne("Marie", null), "app2");
        Personne p = (Personne) new AuthAppVerification(new FichierAuthAppProvider("app2", Cles.dossier(), Cles.PASSE))
                .VerifierJetonApplicatif(chiffre);
        assertEquals("Marie", p.getNom());
        assertNull(p.getVille());
    }

    @Test
    void datesDuJetonEnUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // In 1970 Paris was one hour ahead of UTC, so a local format would give 01:00; the
        // expected 00:00 with the Z suffix shows that dates are written in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            // un nouveau thread, pour un format créé sous ce fuseau
            FutureTask<String> date = new FutureTask<>(() -> DateUtil.format(new Date(0)));
            new Thread(date).start();
            assertEquals("1970-01-01T00:00:00Z", date.get());
        } finally {
            // Restores the default zone so that other tests in the same JVM keep their own zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void valeursInterditesRefusees() throws Exception {
        AuthAppSignature signature = signature("app1");
        // Square brackets mark the field limits, so values containing them are refused; a value
        // that already holds %3D is refused too, since it could not be told apart from an encoded
        // '='.
        assertThrows(AuthAppException.class, () -> signature.CreerJetonApplicatif(new Personne("[Marie", "Nantes")));
        assertThrows(AuthAppException.class, () -> signature.CreerJetonApplicatif(new Personne("Marie]", "Nantes")));
        assertThrows(AuthAppException.class, () -> signature.CreerJetonApplicatif(new Personne("Marie", "a%3Db")));
    }

    @Test
    void rejeuChampModifieOuChampAbsentRefuses() throws Exception {
        // The one-argument provider only names the key folder, which is enough for verifying; this
        // same instance remembers the tokens it has already accepted.
        AuthAppVerification verification = new AuthAppVerification(new FichierAuthAppProvider(Cles.dossier()));
        String jeton = signature("app1").CreerJetonApplicatif(new Personne("Marie", "Nantes"));
        verification.VerifierJetonApplicatif(jeton);
        // A second check of the same token is refused as a replay.
        assertThrows(AuthAppException.class, () -> verification.VerifierJetonApplicatif(jeton));

        String modifie = signature("app1").CreerJetonApplicatif(new Personne("Marie", "Nantes"))
                .replace("[Ville=Nantes]", "[Ville=Paris]");
        assertThrows(AuthAppException.class, () -> verification.VerifierJetonApplicatif(modifie));

        String sansClasse = signature("app1").CreerJetonApplicatif(new Personne("Marie", "Nantes"))
                .replaceFirst("\\[AUTHAPP_BEAN_CLASS=[^\\]]*\\]", "");
        AuthAppException e = assertThrows(AuthAppException.class, () -> verification.VerifierJetonApplicatif(sansClasse));
        assertTrue(e.getMessage().contains("AUTHAPP_BEAN_CLASS"));
    }
}
