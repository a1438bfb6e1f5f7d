/*
 * Exercises the Commun helpers and AntiRejeuxImpl: file digests whose algorithm comes from a
 * parameter, hex formatting, directory-name normalisation, file reading and deletion, and the
 * bounded memory of identifiers already seen. Temporary files come from Cles.proprietes, which
 * writes its lines as UTF-8 under target/.
 */
package fr.ixvitix.securite.authapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixvitix.securite.Cles;
import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

/**
 * Utilitaires de fichiers et d'octets, et anti-rejeu.
 */
class CommunTest {

    @Test
    void digestFichierSelonLeParametre() throws Exception {
        String fichier = Cles.proprietes("contenu du fichier à signer");
        byte[] octets = Files.readAllBytes(new File(fichier).toPath());
        // The parameters file has no authapp.algorithm.digest line, and the expected value is an
        // MD5 digest, so MD5 is the default.
        ReaderParametersProvider sansAlgo = new ReaderParametersProvider(Cles.proprietes("a=b"));
        assertEquals(Commun.toHexString(MessageDigest.getInstance("MD5").digest(octets)),
                Commun.calculDigestFichier(fichier, sansAlgo));
        ReaderParametersProvider sha256 = new ReaderParametersProvider(Cles.proprietes("authapp.algorithm.digest=SHA-256"));
        assertEquals(Commun.toHexString(MessageDigest.getInstance("SHA-256").digest(octets)),
                Commun.calculDigestFichier(fichier, sha256));
        // An unknown algorithm name and a missing file must both be reported as AuthAppException.
        ReaderParametersProvider inconnu = new ReaderParametersProvider(Cles.proprietes("authapp.algorithm.digest=XYZ"));
        assertThrows(AuthAppException.class, () -> Commun.calculDigestFichier(fichier, inconnu));
        assertThrows(AuthAppException.class, () -> Commun.calculDigestFichier(fichier + ".absent", sansAlgo));
    }

    @Test
    void conversionsHexadecimalesEtRepertoires() {
        assertEquals("0aff", Commun.toHexString(new byte[] {0x0A, (byte) 0xFF}));
        // padHexInteger keeps only the low byte as two lowercase digits: 5 becomes "05", -1
        // (0xFFFFFFFF) becomes "ff", and 300 (0x12C) becomes "2c".
        assertEquals("05", Commun.padHexInteger(5));
        assertEquals("ff", Commun.padHexInteger(-1));
        assertEquals("2c", Commun.padHexInteger(300));
        String s = File.separator;
        // Both kinds of slash become the platform separator, and one separator is appended at the
        // end; a name that already ends with the separator does not get a second one.
        assertEquals("a" + s + "b" + s + "c" + s, Commun.normaliseNomRepertoire("a/b\\c"));
        assertEquals("a" + s, Commun.normaliseNomRepertoire("a" + s));
    }

    @Test
    void lectureEtSuppressionSecuriseeDeFichier() throws Exception {
        // The non-ASCII text checks that FileToString decodes as UTF-8, matching the bytes that
        // Cles.proprietes wrote.
        String fichier = Cles.proprietes("é = ü");
        assertArrayEquals("é = ü".getBytes(StandardCharsets.UTF_8), Commun.FileToByte(fichier));
        assertEquals("é = ü", Commun.FileToString(fichier));
        Commun.secureDelete(new File(fichier));
        assertFalse(new File(fichier).exists());
    }

    @Test
    void antiRejeu() {
        AntiRejeuxImpl antiRejeux = new AntiRejeuxImpl();
        // A null identifier is refused; a new identifier is accepted once and refused when it is
        // repeated.
        assertFalse(antiRejeux.identifiantValide(null));
        assertTrue(antiRejeux.identifiantValide("id0"));
        assertFalse(antiRejeux.identifiantValide("id0"));
        // id0 plus id1 to id1999 fill exactly 2000 entries, and each is accepted because none of
        // them repeats.
        for (int i = 1; i < 2000; i++) {
            assertTrue(antiRejeux.identifiantValide("id" + i));
        }
        // le 2001e identifiant prend la première case : id0 est oublié, id1 reste connu
        assertTrue(antiRejeux.identifiantValide("id2000"));
        assertFalse(antiRejeux.identifiantValide("id1"));
        assertTrue(antiRejeux.identifiantValide("id0"));
    }
}
