/*
 * Tests v3 JWT tokens whose settings come from a properties file. JetonAuthAppUtil and
 * AuthAppV3Impl read the key folders, password, lifetime, application name, header choice and CN
 * check from that file. The helper writes the four shared lines first and then appends each test's
 * extra lines.
 */
package fr.ixvitix.securite.authapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.SignedJWT;

import fr.ixvitix.securite.Cles;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3Exception;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureInvalideException;
import fr.ixvitix.securite.authapp.v3.service.impl.AuthAppV3Impl;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jetons v3 (JWT) créés et validés à partir d'un fichier de paramètres.
 */
class JetonV3ParametresTest {

    private static final List<String> AUD = Arrays.asList("app2");

    private static ReaderParametersProvider parametres(String... autres) throws Exception {
        String[] lignes = new String[4 + autres.length];
        lignes[0] = "authapp.client.repertoire.cles=" + Cles.dossier();
        lignes[1] = "authapp.server.repertoire.cles=" + Cles.dossier();
        lignes[2] = "authapp.password=" + Cles.PASSE;
        lignes[3] = "securite.authapp.v3.duree.validite=120";
        System.arraycopy(autres, 0, lignes, 4, autres.length);
        return new ReaderParametersProvider(Cles.proprietes(lignes));
    }

    @Test
    void jetonV3CreeEtValideDepuisLesParametres() throws Exception {
        ReaderParametersProvider p = parametres("authapp.nom.application=app1", "securite.authapp.v3.entete=true");
        String jeton = JetonAuthAppUtil.genererJetonV3(p, AUD);
        // securite.authapp.v3.entete=true puts "Bearer " in front of the JWT; those 7 characters
        // are stripped before parsing.
        assertTrue(jeton.startsWith("Bearer "));
        SignedJWT jwt = SignedJWT.parse(jeton.substring(7));
        // A validity of 120 gives exp minus iat of 120000 ms, so the parameter is in seconds.
        long duree = jwt.getJWTClaimsSet().getExpirationTime().getTime() - jwt.getJWTClaimsSet().getIssueTime().getTime();
        assertEquals(120000, duree);
        assertEquals("app1", JetonAuthAppUtil.validerJetonV3(p, AUD, jeton));
    }

    @Test
    void jetonSansEnteteV3() throws Exception {
        AuthAppV3Impl v3 = new AuthAppV3Impl(parametres("authapp.nom.application=app2"));
        String jeton = v3.creerJeton(Arrays.asList("app1"));
        assertFalse(jeton.startsWith("Bearer "));
        // Without the entete line the header name is X-Jeton-AuthApp and the token has no prefix.
        assertEquals("X-Jeton-AuthApp", v3.getJetonRequestHeader());
        assertEquals("app2", v3.validerJeton(jeton, Arrays.asList("app1")));
    }

    @Test
    void controleCnIssuerKidDesactivable() throws Exception {
        String jeton = JetonV3Test.jeton("app1", "autre", "60");
        // The token's kid is app1 but its issuer is "autre". With
        // authapp.check.kid.cn.issuer=false, validation returns the issuer without checking it,
        // while the default check refuses the token.
        assertEquals("autre", new AuthAppV3Impl(parametres("authapp.check.kid.cn.issuer=false")).validerJeton(jeton, AUD));
        assertThrows(AuthAppv3SignatureInvalideException.class, () -> new AuthAppV3Impl(parametres()).validerJeton(jeton, AUD));
    }

    @Test
    void kidHorsDuDossierRefuse() throws Exception {
        // A kid with dots and slashes in front of app1 is refused even with the CN check turned
        // off, and the error message starts with a fixed text.
        String jeton = JetonV3Test.jeton("....//app1", "app1", "60");
        AuthAppv3SignatureInvalideException e = assertThrows(AuthAppv3SignatureInvalideException.class,
                () -> new AuthAppV3Impl(parametres("authapp.check.kid.cn.issuer=false")).validerJeton(jeton, AUD));
        assertTrue(e.getMessage().startsWith("Attention le Kid"), e.getMessage());
    }

    @Test
    void nomApplicationAbsentRefuse() throws Exception {
        // With no authapp.nom.application line, creating a token fails with AuthAppv3Exception.
        assertThrows(AuthAppv3Exception.class, () -> new AuthAppV3Impl(parametres()).creerJeton(AUD));
    }
}
