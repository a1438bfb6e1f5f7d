/*
 * Tests ReaderParametersProvider against property files whose path comes from Cles.proprietes with
 * the given lines. They check plain reads, defaults, key listing and the resource path. They also
 * check that reading a plain password rewrites its line in the file as "B64:" text, which later
 * reads decode again. Each test builds its own files, so no state is shared between tests.
 */
package fr.ixvitix.securite.confreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixvitix.securite.Cles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Lecture des fichiers de paramètres et encodage des mots de passe en place.
 */
class ReaderParametersProviderTest {

    /**
     * Returns the first line of the file that starts with the key, or null if none does; the match
     * is on the prefix only, so "passe" would also match a longer key.
     */
    private static String ligne(String fichier, String clef) throws Exception {
        for (String l : Files.readAllLines(Paths.get(fichier), StandardCharsets.UTF_8)) {
            if (l.startsWith(clef)) {
                return l;
            }
        }
        return null;
    }

    @Test
    void lectureDesParametres() throws Exception {
        // The spaces around "app1" are expected to be trimmed, both after the key and around the
        // value.
        String fichier = Cles.proprietes("nom =  app1  ", "actif=true", "passe=secret");
        ReaderParametersProvider p = new ReaderParametersProvider(fichier);
        assertEquals("app1", p.getString("nom"));
        assertTrue(p.getBooleanValue("actif", false));
        // A key missing from the file gives back the default passed in, here true.
        assertTrue(p.getBooleanValue("absent", true));
        List<String> clefs = Collections.list(p.getKeys());
        assertEquals(3, clefs.size());
        assertTrue(clefs.contains("passe"));
        assertEquals(fichier, p.getpResource());
        // The constructor that takes a key keeps the same resource path as the one-argument form.
        assertEquals(fichier, new ReaderParametersProvider(fichier, "uneClef").getpResource());
    }

    @Test
    void motDePasseEnClairEncodeDansLeFichier() throws Exception {
        String fichier = Cles.proprietes("passe=secret");
        assertEquals("secret", new ReaderParametersProvider(fichier).getSecureString("passe"));
        // The first secure read has rewritten the plain value in the file, so the line now carries
        // the "B64:" prefix.
        assertTrue(ligne(fichier, "passe").startsWith("passe=B64:"));
        // A fresh provider reads the encoded line and decodes it back to the same "secret".
        assertEquals("secret", new ReaderParametersProvider(fichier).getSecureString("passe"));
        assertNull(new ReaderParametersProvider(fichier).getSecureString("absent"));
    }

    @Test
    void motDePasseEncodeAvecLaClefDonnee() throws Exception {
        String fichier = Cles.proprietes("passe=secret");
        assertEquals("secret", new ReaderParametersProvider(fichier, "uneClef").getSecureString("passe"));
        assertTrue(ligne(fichier, "passe").startsWith("passe=B64:"));
        assertEquals("secret", new ReaderParametersProvider(fichier, "uneClef").getSecureString("passe"));
        // A provider with a different key cannot decode the line and is expected to throw.
        assertThrows(Exception.class, () -> new ReaderParametersProvider(fichier, "autreClef").getSecureString("passe"));
    }

    @Test
    void chaqueFichierGardeSesValeursEtSaClef() throws Exception {
        String f1 = Cles.proprietes("passe=secret");
        String f2 = Cles.proprietes("passe=secret");
        String f3 = Cles.proprietes("passe=secret");
        ReaderParametersProvider p1 = new ReaderParametersProvider(f1);
        ReaderParametersProvider p2 = new ReaderParametersProvider(f2, "uneClef");
        ReaderParametersProvider p3 = new ReaderParametersProvider(f3);
        assertEquals("secret", p1.getSecureString("passe"));
        assertEquals("secret", p2.getSecureString("passe"));
        assertEquals("secret", p3.getSecureString("passe"));
        assertTrue(ligne(f1, "passe").startsWith("passe=B64:"));
        // la clef par défaut ne dépend pas d'un autre fichier lu avec sa propre clef
        assertEquals(ligne(f1, "passe"), ligne(f3, "passe"));
        // The line from f2, encoded with "uneClef", must differ from the one written with the
        // default key.
        assertNotEquals(ligne(f1, "passe"), ligne(f2, "passe"));
        assertEquals(f1, p1.getpResource());
    }

    @Test
    void chaineAutonomeEncodeeOuDecodee() throws Exception {
        ReaderParametersProvider p = new ReaderParametersProvider(Cles.proprietes("a=b"));
        // Plain input comes back with Parametres.prefix; giving that result back decodes it.
        String encode = p.getSecureStringStandAlone("secret");
        assertTrue(encode.startsWith(Parametres.prefix));
        assertEquals("secret", p.getSecureStringStandAlone(encode));
    }

    @Test
    void fichierAbsentDonneDesValeursNulles() throws Exception {
        // Adding ".absent" names a file that does not exist: the getters give null and the boolean
        // falls back to its default.
        ReaderParametersProvider p = new ReaderParametersProvider(Cles.proprietes() + ".absent");
        assertNull(p.getString("nom"));
        assertNull(p.getSecureString("passe"));
        assertNull(p.getKeys());
        assertFalse(p.getBooleanValue("actif", false));
    }
}
