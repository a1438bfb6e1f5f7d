package fr.ixvitix.securite.authapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixvitix.securite.Cles;
import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.provider.FichierAuthAppProvider;

import org.junit.jupiter.api.Test;

/**
 * Jetons applicatifs, en clair et chiffrés pour un destinataire.
 */
class JetonApplicatifTest {

    /** Bean transporté par les jetons. */
    public static class Personne {
        private String nom;
        private String ville;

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

    private AuthAppSignature signature(String app) throws Exception {
        return new AuthAppSignature(new FichierAuthAppProvider(app, Cles.dossier(), Cles.PASSE));
    }

    @Test
    void jetonApplicatifPorteLesGetters() throws Exception {
        String jeton = signature("app1").CreerJetonApplicatif(new Personne("Marie", "a=b"));
        assertTrue(jeton.startsWith("[AUTHAPP_NOM_APPLICATION=app1][AUTHAPP_VERSION_JETON=2.0]"));
        assertTrue(jeton.contains("[Nom=Marie]"));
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
        assertFalse(jeton.contains("Marie"));
        AuthAppVerification verification =
                new AuthAppVerification(new FichierAuthAppProvider("app2", Cles.dossier(), Cles.PASSE));
        Personne p = (Personne) verification.VerifierJetonApplicatif(jeton);
        assertEquals("Marie", p.getNom());
        assertEquals("Nantes", p.getVille());
        assertThrows(AuthAppException.class,
                () -> signature("app1").CreerJetonApplicatifChiffre(new Personne("Marie", "Nantes"), "app3"));
    }

    @Test
    void valeursInterditesRefusees() throws Exception {
        AuthAppSignature signature = signature("app1");
        assertThrows(AuthAppException.class, () -> signature.CreerJetonApplicatif(new Personne("[Marie", "Nantes")));
        assertThrows(AuthAppException.class, () -> signature.CreerJetonApplicatif(new Personne("Marie]", "Nantes")));
        assertThrows(AuthAppException.class, () -> signature.CreerJetonApplicatif(new Personne("Marie", "a%3Db")));
    }

    @Test
    void rejeuChampModifieOuChampAbsentRefuses() throws Exception {
        AuthAppVerification verification = new AuthAppVerification(new FichierAuthAppProvider(Cles.dossier()));
        String jeton = signature("app1").CreerJetonApplicatif(new Personne("Marie", "Nantes"));
        verification.VerifierJetonApplicatif(jeton);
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
