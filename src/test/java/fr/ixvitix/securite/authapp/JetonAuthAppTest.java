/*
 * Tests binary and Base64 AuthApp tokens. JetonAuthAppUtil or AuthAppSignature issue them from an
 * application's .p12 file, and validation against the certificates in a key folder returns the
 * application name. The tests cover malformed, expired, altered and unknown-issuer tokens, the
 * reuse of a cached Base64 token, and signerDonnees output checked with the JDK Signature API.
 */
package fr.ixvitix.securite.authapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixvitix.securite.Cles;
import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.exception.ExpiredTokenAuthAppException;
import fr.ixvitix.securite.authapp.exception.InavalidTokenAuthAppException;
import fr.ixvitix.securite.authapp.provider.FichierAuthAppProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Jetons AuthApp binaires et Base64, et signature de données.
 */
class JetonAuthAppTest {

    private AuthAppSignature signature() throws Exception {
        return new AuthAppSignature(new FichierAuthAppProvider("app1", Cles.dossier(), Cles.PASSE));
    }

    @Test
    void jetonB64CreeEtVerifie() throws Exception {
        String jeton = JetonAuthAppUtil.genererJetonV2B64("app1", Cles.dossier(), Cles.PASSE);
        assertEquals("app1", JetonAuthAppUtil.validerJetonAuthAppB64(Cles.dossier(), jeton));
    }

    @Test
    void jetonBinaireCreeEtVerifie() throws Exception {
        byte[] jeton = JetonAuthAppUtil.genererJetonV2("app2", Cles.dossier(), Cles.PASSE);
        // The first byte of a binary token is 1; a later test shows that any other first byte is
        // refused.
        assertEquals(1, jeton[0]);
        assertEquals("app2", JetonAuthAppUtil.validerJetonAuthApp(Cles.dossier(), jeton));
    }

    @Test
    void signerDonneesDonneUneSignatureSha1WithRsa() throws Exception {
        String signatureB64 = signature().signerDonnees("données à signer");
        // An independent SHA1withRSA check with app1's public key shows that signerDonnees returns
        // a standard Base64 signature of the UTF-8 bytes.
        Signature verif = Signature.getInstance("SHA1withRSA");
        verif.initVerify(new FichierAuthAppProvider(Cles.dossier()).getPublicKey("app1"));
        verif.update("données à signer".getBytes(StandardCharsets.UTF_8));
        assertTrue(verif.verify(Base64.getDecoder().decode(signatureB64)));
    }

    @Test
    void jetonVideOuMalFormeRefuse() throws Exception {
        assertThrows(AuthAppException.class, () -> JetonAuthAppUtil.validerJetonAuthApp(Cles.dossier(), new byte[0]));
        byte[] jeton = signature().CreerJeton();
        jeton[0] = 2;
        assertThrows(AuthAppException.class, () -> JetonAuthAppUtil.validerJetonAuthApp(Cles.dossier(), jeton));
        // A six-byte array that starts with the accepted first byte is still refused.
        byte[] tronque = new byte[] {1, 4, 0, 0, 0, 1};
        assertThrows(AuthAppException.class, () -> JetonAuthAppUtil.validerJetonAuthApp(Cles.dossier(), tronque));
    }

    @Test
    void jetonPerimeRefuse() throws Exception {
        AuthAppSignature signature = signature();
        // A negative lifetime makes the token already expired when it is issued, which gives the
        // dedicated ExpiredTokenAuthAppException.
        signature.setDureeVieJeton(-10);
        byte[] jeton = signature.CreerJeton();
        assertThrows(ExpiredTokenAuthAppException.class, () -> JetonAuthAppUtil.validerJetonAuthApp(Cles.dossier(), jeton));
    }

    @Test
    void signatureModifieeOuApplicationInconnueRefusee() throws Exception {
        byte[] jeton = signature().CreerJeton();
        // Flipping the lowest bit of the byte ten positions from the end must make validation fail
        // with InavalidTokenAuthAppException.
        jeton[jeton.length - 10] ^= 0x01;
        assertThrows(InavalidTokenAuthAppException.class, () -> JetonAuthAppUtil.validerJetonAuthApp(Cles.dossier(), jeton));
        byte[] autre = signature().CreerJeton();
        // A fresh empty folder holds no certificate for app1, so a well-formed token is refused as
        // invalid.
        String vide = Files.createTempDirectory(Paths.get("target"), "vide").toString();
        assertThrows(InavalidTokenAuthAppException.class, () -> JetonAuthAppUtil.validerJetonAuthApp(vide, autre));
    }

    @Test
    void jetonB64ReutiliseJusquaDeltaAvantSaFin() throws Exception {
        AuthAppSignature signature = signature();
        String premier = signature.CreerJetonB64();
        // A second call on the same instance returns the same string, so the token is cached
        // rather than issued again.
        assertEquals(premier, signature.CreerJetonB64());
        // durée de vie plus courte que delta : le jeton en cache est renouvelé
        signature.setDureeVieJeton(30);
        assertNotEquals(premier, signature.CreerJetonB64());
    }
}
