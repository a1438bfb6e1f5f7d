/*
 * Tests v3 JWT tokens built from explicit arguments. AuthAppv3GenerationImpl builds the header and
 * claims and signs them with an application's RSA key; JetonAuthAppUtil or AuthAppv3ValidationImpl
 * check the signature, kid, issuer, audience and dates against the certificates in Cles.dossier().
 * A failed claim check raises AuthAppv3ClaimInvalideException, which names the claim through
 * ClaimEnum; signature and identity mismatches raise AuthAppv3SignatureInvalideException.
 * JetonV3ParametresTest also uses the jeton helper.
 */
package fr.ixvitix.securite.authapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import fr.ixvitix.securite.Cles;
import fr.ixvitix.securite.authapp.v3.constantes.ClaimEnum;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3ClaimInvalideException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3Exception;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureInvalideException;
import fr.ixvitix.securite.authapp.v3.service.impl.AuthAppV3Impl;
import fr.ixvitix.securite.authapp.v3.service.impl.AuthAppv3GenerationImpl;
import fr.ixvitix.securite.authapp.v3.service.impl.AuthAppv3ValidationImpl;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jetons v3 (JWT) créés et validés à partir d'arguments ; en-têtes et identifiant de corrélation.
 */
class JetonV3Test {

    private static final List<String> AUD = Arrays.asList("app2");

    /** Jeton signé par la clé de app1, avec le kid, l'issuer et la durée donnés. */
    static String jeton(String kid, String iss, String duree) throws Exception {
        // Always signs with app1's key whatever kid and issuer are given, so tests can build
        // tokens whose header and claims do not match.
        AuthAppv3GenerationImpl generation = new AuthAppv3GenerationImpl("app1", Cles.dossier(), Cles.PASSE);
        SignedJWT jwt = new SignedJWT(generation.genererEnteteJeton(kid), generation.genererClaimsJeton(iss, AUD, duree));
        generation.signerJeton(jwt);
        return jwt.serialize();
    }

    private static String valider(List<String> aud, String jeton) throws Exception {
        // false means the token is validated without a "Bearer " prefix.
        return JetonAuthAppUtil.validerJetonV3(false, aud, jeton, Cles.dossier());
    }

    @Test
    void jetonV3CreeEtValideAvecEnteteV3() throws Exception {
        String jeton = JetonAuthAppUtil.genererJetonV3(AUD, true, "app1", Cles.dossier(), Cles.PASSE, "60");
        assertTrue(jeton.startsWith("Bearer "));
        SignedJWT jwt = SignedJWT.parse(jeton.substring(7));
        assertEquals("app1", jwt.getHeader().getKeyID());
        assertEquals("RS256", jwt.getHeader().getAlgorithm().getName());
        // Validation succeeds when any expected audience appears in the token: app2 matches here
        // even though "autre" does not.
        assertEquals("app1", JetonAuthAppUtil.validerJetonV3(true, Arrays.asList("autre", "app2"), jeton, Cles.dossier()));
    }

    @Test
    void chaqueAppelSigneAvecSesParametres() throws Exception {
        // Two parameter files that differ only by application name give tokens that validate to
        // their own names. Each call therefore uses the parameters it is given, even with no
        // lifetime line.
        String jeton1 = JetonAuthAppUtil.genererJetonV3(new ReaderParametersProvider(Cles.proprietes(
                "authapp.nom.application=app1", "authapp.client.repertoire.cles=" + Cles.dossier(),
                "authapp.password=" + Cles.PASSE)), AUD);
        String jeton2 = JetonAuthAppUtil.genererJetonV3(new ReaderParametersProvider(Cles.proprietes(
                "authapp.nom.application=app2", "authapp.client.repertoire.cles=" + Cles.dossier(),
                "authapp.password=" + Cles.PASSE)), AUD);
        assertEquals("app1", valider(AUD, jeton1));
        assertEquals("app2", valider(AUD, jeton2));

        assertTrue(JetonAuthAppUtil.genererJetonV3(AUD, true, "app1", Cles.dossier(), Cles.PASSE, "60").startsWith("Bearer "));
        assertEquals("app2", valider(AUD, JetonAuthAppUtil.genererJetonV3(AUD, false, "app2", Cles.dossier(), Cles.PASSE, "60")));
    }

    @Test
    void generationSansParametresOuSignatureImpossible() throws Exception {
        AuthAppv3GenerationImpl generation = new AuthAppv3GenerationImpl("app1", Cles.dossier(), Cles.PASSE);
        // Without a lifetime argument the claims last 60000 ms, which is 60 seconds.
        JWTClaimsSet claims = generation.genererClaimsJeton("app1", AUD);
        assertEquals(60000, claims.getExpirationTime().getTime() - claims.getIssueTime().getTime());
        // An HS256 header cannot be signed with the RSA key, and the test expects
        // AuthAppv3SignatureException.
        assertThrows(AuthAppv3SignatureException.class,
                () -> generation.signerJeton(new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims)));
    }

    @Test
    void iatSansNbfRefuse() throws Exception {
        // The claims hold only iat and no nbf; the iat check reports CLAIM_NOT_BEFORE as the
        // faulty claim.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder().issueTime(new Date()).build());
        AuthAppv3ClaimInvalideException e = assertThrows(AuthAppv3ClaimInvalideException.class,
                () -> new AuthAppv3ValidationImpl(Cles.dossier()).controlerIssuedAtJeton(jwt, new Date()));
        assertEquals(ClaimEnum.CLAIM_NOT_BEFORE, e.getClaimEnErreur());
    }

    @Test
    void enTetesEtIdentifiantDeCorrelation() throws Exception {
        assertEquals("Authorization", JetonAuthAppUtil.getJetonRequestHeader(true));
        assertEquals("X-Jeton-AuthApp", JetonAuthAppUtil.getJetonRequestHeader(false));
        // Only the application name and the header choice are set, and that is enough for the
        // header names and the correlation id.
        AuthAppV3Impl v3 = new AuthAppV3Impl(new ReaderParametersProvider(
                Cles.proprietes("authapp.nom.application=app1", "securite.authapp.v3.entete=true")));
        assertEquals("Authorization", v3.getJetonRequestHeader());
        assertEquals("X-AuthApp-ReqID", v3.getRequestIdRequestHeader());
        // The correlation id is the application name, an underscore, then 32 uppercase hex digits.
        assertTrue(v3.genererIdCorrelation().matches("app1_[0-9A-F]{32}"));
    }

    @Test
    void audienceInvalideOuVideRefusee() throws Exception {
        String jeton = jeton("app1", "app1", "60");
        AuthAppv3ClaimInvalideException e = assertThrows(AuthAppv3ClaimInvalideException.class,
                () -> valider(Arrays.asList("app3"), jeton));
        assertEquals(ClaimEnum.CLAIM_AUDIENCE, e.getClaimEnErreur());
        e = assertThrows(AuthAppv3ClaimInvalideException.class, () -> valider(Collections.<String>emptyList(), jeton));
        assertEquals(ClaimEnum.CLAIM_AUDIENCE, e.getClaimEnErreur());
    }

    @Test
    void jetonExpireRefuse() throws Exception {
        // A lifetime of -10 puts exp before iat and before the current time, so validation fails
        // on CLAIM_EXPIRATION_TIME.
        String jeton = jeton("app1", "app1", "-10");
        AuthAppv3ClaimInvalideException e = assertThrows(AuthAppv3ClaimInvalideException.class, () -> valider(AUD, jeton));
        assertEquals(ClaimEnum.CLAIM_EXPIRATION_TIME, e.getClaimEnErreur());
    }

    @Test
    void kidOuIssuerDifferentDuCnRefuse() throws Exception {
        // In the first case the issuer "autre" differs from the CN of app1's certificate. In the
        // second, kid app2 selects app2's certificate, whose CN differs from the issuer app1.
        assertThrows(AuthAppv3SignatureInvalideException.class, () -> valider(AUD, jeton("app1", "autre", "60")));
        assertThrows(AuthAppv3SignatureInvalideException.class, () -> valider(AUD, jeton("app2", "app1", "60")));
    }

    @Test
    void signatureInvalideOuJetonVideRefuse() throws Exception {
        // kid, issuer et CN de app2, mais signé par la clé de app1
        assertThrows(AuthAppv3SignatureInvalideException.class, () -> valider(AUD, jeton("app2", "app2", "60")));
        String jeton = jeton("app1", "app1", "60");
        // Ten characters past the last dot falls inside the signature part, and swapping between A
        // and B makes sure the character changes.
        int i = jeton.lastIndexOf('.') + 10;
        String modifie = jeton.substring(0, i) + (jeton.charAt(i) == 'A' ? 'B' : 'A') + jeton.substring(i + 1);
        assertThrows(AuthAppv3SignatureInvalideException.class, () -> valider(AUD, modifie));
        // A blank string is not a JWT and is refused with the base AuthAppv3Exception.
        assertThrows(AuthAppv3Exception.class, () -> valider(AUD, " "));
    }
}
