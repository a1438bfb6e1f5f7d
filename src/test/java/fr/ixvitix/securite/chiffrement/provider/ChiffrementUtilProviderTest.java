/*
 * Tests ChiffrementUtilProvider, which encrypts and decrypts strings with an AES key read from a
 * JCEKS keystore. The provider is built either from a parameters file (location, password, default
 * alias, optional staticIV) or from constructor arguments. Each test creates its own keystore
 * through Cles.jceks. The tests cover random and fixed IVs, calls with and without an alias, and
 * unknown or missing aliases.
 */
package fr.ixvitix.securite.chiffrement.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixvitix.securite.Cles;
import fr.ixvitix.securite.chiffrement.ChiffrementUtilException;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import org.junit.jupiter.api.Test;

/**
 * Chiffrement symétrique avec une clé AES d'un keystore JCEKS.
 */
class ChiffrementUtilProviderTest {

    /**
     * Writes the keystore location, password and alias as the first three lines, then appends the
     * test's extra lines.
     */
    private static ChiffrementUtilProvider parParametres(String alias, String... autres) throws Exception {
        String[] lignes = new String[3 + autres.length];
        lignes[0] = "keystore.location=" + Cles.jceks(alias);
        lignes[1] = "keystore.passe=" + Cles.PASSE;
        lignes[2] = "keystore.alias=" + alias;
        System.arraycopy(autres, 0, lignes, 3, autres.length);
        return new ChiffrementUtilProvider(new ReaderParametersProvider(Cles.proprietes(lignes)));
    }

    @Test
    void chiffreEtDechiffreAvecLaCleDesParametres() throws Exception {
        ChiffrementUtilProvider c = parParametres("cleparam");
        String chiffre = c.chiffre("texte é");
        assertNotEquals("texte é", chiffre);
        assertEquals("texte é", c.deChiffre(chiffre));
        // chiffreSimple output also decrypts with deChiffre, and repeating chiffreSimple gives a
        // different text each time.
        String simple = c.chiffreSimple("texte é");
        assertEquals("texte é", c.deChiffre(simple));
        assertNotEquals(simple, c.chiffreSimple("texte é"));
        // Passing an explicit alias that equals the file's alias works the same way.
        assertEquals("texte é", c.deChiffre(c.chiffre("texte é", "cleparam"), "cleparam"));
        // deux chiffrements du même texte diffèrent (IV aléatoire, chiffre comme chiffreSimple) et se déchiffrent tous deux
        String second = c.chiffre("texte é");
        assertNotEquals(chiffre, second);
        assertEquals("texte é", c.deChiffre(second));
    }

    @Test
    void ivStatiqueDonneUnChiffreConstant() throws Exception {
        // With staticIV=true, equal plain texts give equal cipher texts, and deChiffre still reads
        // chiffreSimple output.
        ChiffrementUtilProvider c = parParametres("clestatique", "staticIV=true");
        assertEquals(c.chiffre("texte"), c.chiffre("texte"));
        assertEquals("texte", c.deChiffre(c.chiffreSimple("texte")));

        // The true flag of the four-argument constructor gives the same fixed-IV behaviour without
        // a parameters file.
        ChiffrementUtilProvider p = new ChiffrementUtilProvider("clearg", Cles.jceks("clearg"), Cles.PASSE, true);
        assertEquals(p.chiffre("texte", "clearg"), p.chiffre("texte", "clearg"));
        assertEquals("texte", p.deChiffre(p.chiffre("texte", "clearg"), "clearg"));
    }

    @Test
    void fournisseurSansFichierExigeUnAlias() throws Exception {
        ChiffrementUtilProvider p = new ChiffrementUtilProvider("clesansfichier", Cles.jceks("clesansfichier"), Cles.PASSE);
        assertEquals("texte", p.deChiffre(p.chiffreSimple("texte", "clesansfichier"), "clesansfichier"));
        // Without a parameters file there is no default alias, so each call that leaves out the
        // alias throws ChiffrementUtilException.
        assertThrows(ChiffrementUtilException.class, () -> p.chiffre("texte"));
        assertThrows(ChiffrementUtilException.class, () -> p.chiffreSimple("texte"));
        assertThrows(ChiffrementUtilException.class, () -> p.deChiffre("texte"));
    }

    @Test
    void aliasInconnuOuAbsentRefuse() throws Exception {
        ChiffrementUtilProvider c = parParametres("cleconnue");
        // An alias that is not in the keystore is refused.
        assertThrows(ChiffrementUtilException.class, () -> c.chiffre("texte", "inconnue"));

        String fichier = Cles.proprietes("keystore.location=" + Cles.jceks("clesansalias"), "keystore.passe=" + Cles.PASSE);
        ChiffrementUtilProvider sansAlias = new ChiffrementUtilProvider(new ReaderParametersProvider(fichier));
        ChiffrementUtilException e = assertThrows(ChiffrementUtilException.class, () -> sansAlias.chiffre("texte"));
        // When the file has no keystore.alias line, the error message ends with that file's path.
        assertTrue(e.getMessage().endsWith(fichier), e.getMessage());
    }
}
