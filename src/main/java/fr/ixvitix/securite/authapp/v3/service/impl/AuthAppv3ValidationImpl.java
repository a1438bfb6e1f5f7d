/*
 * Checks signed JWTs: it verifies the RSA signature with a public key looked up by the header's
 * key ID, checks the aud, nbf, iat and exp claims against a date supplied by the caller, and
 * matches the certificate CN with the issuer and key ID. The key provider is built once in the
 * constructor and shared by every check that needs a key or certificate. If building it fails,
 * only a log is written and the field stays null, so those checks throw later instead of the
 * constructor. The claim checks are independent and impose no call order; each failure is logged
 * and thrown as a claim or signature exception.
 */
package fr.ixvitix.securite.authapp.v3.service.impl;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import fr.ixvitix.securite.authapp.Commun;
import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.provider.AuthAppProvider;
import fr.ixvitix.securite.authapp.provider.FichierAuthAppProvider;
import fr.ixvitix.securite.authapp.v3.constantes.ClaimEnum;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3ClaimInvalideException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureInvalideException;
import fr.ixvitix.securite.authapp.v3.service.IAuthAppv3Validation;
import fr.ixvitix.securite.authapp.v3.utils.DateUtils;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe expertisée 'Gestion' pour la validation de jeton Auth Applicatif
 *
 */
public class AuthAppv3ValidationImpl implements IAuthAppv3Validation {

    /** LOGGER */
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthAppv3ValidationImpl.class);

    /** Service de récupération des clés */
    private AuthAppProvider authAppProvider;

    /**
     * Constructeur de la classe
     *
     * @param parametres le lecteur de configuration fournissant le répertoire de chargement
     *             des clés publiques {@link FichierAuthAppProvider}
     */
    public AuthAppv3ValidationImpl(ReaderParametersProvider parametres) {

        // The field has no initializer, so it is still null here and the provider is always built.
        // A failed build leaves the object usable for claim checks only.
        if (this.authAppProvider == null) {
            try {
                // The key directory comes from the configuration entry PARAM_AUTHAPP_REP_CLES_SRV.
                // A null parametres throws NullPointerException here, which is not caught.
                this.authAppProvider = new FichierAuthAppProvider(parametres.getString(Commun.PARAM_AUTHAPP_REP_CLES_SRV));
            } catch (AuthAppException pAuthAppException) {
                LOGGER.error("Erreur lors de l'initialisation provider de gestion des clés",
                        pAuthAppException);
            }
        }
    }


    /**
     * Constructeur de la classe
     *
     * @param repertoirCleSrv le répertoire de chargement
     *             des clés publiques {@link FichierAuthAppProvider}
     *
     */
    public AuthAppv3ValidationImpl(String repertoirCleSrv) {

        // Same construction as the configuration variant, but the caller passes the directory
        // directly.
        if (this.authAppProvider == null) {
            try {
                this.authAppProvider = new FichierAuthAppProvider(repertoirCleSrv);
            } catch (AuthAppException pAuthAppException) {
                LOGGER.error("Erreur lors de l'initialisation provider de gestion des clés",
                        pAuthAppException);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void verifierSignature(SignedJWT pJeton) throws AuthAppv3SignatureInvalideException {

        //Log
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Contrôle de la signature du jeton");
        }

        //Récupération de la clé publique à partir du KID
        RSAPublicKey publicKey = recupererClePublique(pJeton);

        // A failed lookup has already thrown inside recupererClePublique. This branch covers a
        // provider that returns no key for the token's KID, for example an unknown one.
        if (publicKey == null) {
            String message = "Erreur lors du contrôle de la signature du jeton."
                + " La clé publique n'a pas été récupérée - KID : "
                + pJeton.getHeader().getKeyID();

            //Log
            LOGGER.error(message);

            throw new AuthAppv3SignatureInvalideException(message);
        }

        // A signature mismatch comes back as false; a JOSEException during verification is turned
        // into a signature exception inside validerSignature.
        boolean isJetonValide = validerSignature(pJeton, publicKey);

        if (isJetonValide) {
            //Log
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("La signature du jeton est correcte");
            }

        } else {
            String message = "La signature du jeton est incorrect";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3SignatureInvalideException(message);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void controlerAudienceJeton(SignedJWT pJeton, List<String> pListeAudience)
            throws AuthAppv3ClaimInvalideException {

        // Audience
        List<String> listeAudience = null;

        try {
            // getJWTClaimsSet parses the payload and throws ParseException if it is not a valid
            // claims set. Each claim check re-parses through this call.
            listeAudience = pJeton.getJWTClaimsSet().getAudience();
        } catch (ParseException pParseException) {

            String message = "Une erreur est survenue lors de la récupération du claim aud"
                    + " - Jeton : " + pJeton.serialize();

            //Log
            LOGGER.error(message, pParseException);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_AUDIENCE, message, pParseException);
        }

        // A token with a null or empty aud is refused before any comparison, whatever the caller
        // expects.
        if (CollectionUtils.isEmpty(listeAudience)) {
            String message = "Le claim aud n'est pas renseigné dans le jeton";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_AUDIENCE, message);

        }

        // The check passes if any expected audience equals any audience in the token, by exact,
        // case-sensitive String.equals. Example: expected ["api-a","api-b"] and token ["api-b"]
        // fail on the first outer pass, then match on the second.
        if (CollectionUtils.isNotEmpty(pListeAudience)) {
            boolean claimOk = false;
            for (String aud : pListeAudience) {
                for (String audJeton : listeAudience) {
                    if (aud.equals(audJeton)) {
                        claimOk = true;
                        break;
                    }
                }
                // Leaves the outer loop as soon as the inner loop has found a match.
                if (claimOk)
                    break;
            }

            if (!claimOk) {
                String message = "Le claim aud du jeton ne correspond pas à la valeur attendu";

                //Log
                LOGGER.error(message);

                //Exception
                throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_AUDIENCE,
                        message);

            }

        } else {
            // An empty or null list of expected audiences is treated as a failure, not as "accept
            // any audience".
            String message = "Le claim aud à controler est vide";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_AUDIENCE, message);

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void controlerNotBeforeJeton(SignedJWT pJeton, Date pDateCourante)
            throws AuthAppv3ClaimInvalideException {

        Date notBefore = null;

        try {
            notBefore = pJeton.getJWTClaimsSet().getNotBeforeTime();
        } catch (ParseException pParseException) {

            String message = "Une erreur est survenue lors de la récupération du claim nbf"
                    + " - Jeton : " + pJeton.serialize();

            //Log
            LOGGER.error(message, pParseException);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_NOT_BEFORE, message, pParseException);
        }

        if (notBefore == null) {
            String message = "Le claim nbf n'est pas renseigné dans le jeton";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_NOT_BEFORE, message);
        }

        // nbf is moved back by the tolerance of 60 passed to DateUtils.retirerDelai, and the
        // result must be strictly before the current date. A token whose nbf is slightly ahead of
        // this clock, within that tolerance, still passes. A shifted value exactly equal to the
        // current date is refused.
        if (!DateUtils.retirerDelai(notBefore, 60).before(pDateCourante)) {
            String message = "Le claim nbf dépasse la date courante";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_NOT_BEFORE, message);

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void controlerIssuedAtJeton(SignedJWT pJeton, Date pDateCourante)
            throws AuthAppv3ClaimInvalideException {

        Date issuedAt = null;

        try {
            issuedAt = pJeton.getJWTClaimsSet().getIssueTime();
        } catch (ParseException pParseException) {

            String message = "Une erreur est survenue lors de la récupération du claim iat"
                    + " - Jeton : " + pJeton.serialize();

            //Log
            LOGGER.error(message, pParseException);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_ISSUED_AT, message, pParseException);
        }

        if (issuedAt == null) {

            String message = "Le claim iat n'est pas renseigné dans le jeton";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_ISSUED_AT,
                    message);
        }

        // Same tolerance rule as for nbf: iat moved back by 60 through retirerDelai must be
        // strictly before the current date, so small clock drift between issuer and checker is
        // allowed.
        if (!DateUtils.retirerDelai(issuedAt, 60).before(pDateCourante)) {
            String message = "Le claim iat dépasse la date courante";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_ISSUED_AT, message);

        }

        // The claims are read again here because this check also compares iat with nbf,
        // independently of controlerNotBeforeJeton.
        Date notBefore = null;

        try {
            notBefore = pJeton.getJWTClaimsSet().getNotBeforeTime();
        } catch (ParseException pParseException) {

            String message = "Une erreur est survenue lors de la récupération du claim nbf"
                    + " - Jeton : " + pJeton.serialize();

            //Log
            LOGGER.error(message, pParseException);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_NOT_BEFORE, message, pParseException);
        }

        // iat must be at or after nbf. Equal values pass, as genererClaimsJeton produces them.
        // A missing nbf is refused, as in controlerNotBeforeJeton.
        if (notBefore == null) {
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_NOT_BEFORE, "Le claim nbf n'est pas renseigné dans le jeton");
        }
        // Date.after is strict. Example: nbf 10:00:05 with iat 10:00:00 is refused, while nbf
        // equal to iat passes.
        if (notBefore.after(issuedAt)) {
            String message = "Le claim iat être supérieur ou égal au claim ndf";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_ISSUED_AT,
                    message);

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void controlerExpirationTimeJeton(SignedJWT pJeton, Date pDateCourante)
            throws AuthAppv3ClaimInvalideException {

        Date expirationTime = null;

        try {
            expirationTime = pJeton.getJWTClaimsSet().getExpirationTime();
        } catch (ParseException pParseException) {

            String message = "Une erreur est survenue lors de la récupération du claim exp"
                    + " - Jeton : " + pJeton.serialize();

            //Log
            LOGGER.error(message, pParseException);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_EXPIRATION_TIME, message, pParseException);

        }

        if (expirationTime == null) {
            String message = "Le claim exp n'est pas renseigné dans le jeton";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_EXPIRATION_TIME, message);

        }

        // No tolerance here, unlike nbf and iat. exp must be strictly after the current date, so
        // an exp equal to the current instant counts as expired.
        if (!expirationTime.after(pDateCourante)) {
            String message = "La date de validité du jeton est expiréee";

            //Log
            LOGGER.error(message);

            //Exception
            throw new AuthAppv3ClaimInvalideException(ClaimEnum.CLAIM_EXPIRATION_TIME, message);

        }

    }

    /**
     * Méthode permettant de récupérer la clé publique à partir du KID du jeton
     * et d'un système de fichier
     *
     * @param pJeton le jeton JWT
     *
     * @return la clé publique
     *
     * @throws AuthAppv3SignatureInvalideException s'il n'a pas été possible de récupérer la clé
     */
    private RSAPublicKey recupererClePublique(SignedJWT pJeton) throws AuthAppv3SignatureInvalideException {

        // Reached when the constructor could not build the provider; signature checks then always
        // fail with this message.
        if (authAppProvider == null) {
            throw new AuthAppv3SignatureInvalideException("Le provider permettant de récupérer la clé publique "
                    + "n'a pas correctement été initialisé");
        }

        try {
            // The key is looked up by the header's kid. A key that is not RSA would make the cast
            // throw ClassCastException, which this catch does not handle.
            return (RSAPublicKey) authAppProvider.getPublicKey(pJeton.getHeader().getKeyID());
        } catch (AuthAppException pAuthAppException) {
            throw new AuthAppv3SignatureInvalideException("Erreur lors de la récupéreration de la clé publique : ", pAuthAppException);
        }

    }

    /**
     * Méthode permettant de valider la signature du jeton
     *
     * @param pJeton     le jeton JWT
     * @param pPublicKey la clé publique
     * @return un boolean porteur de l'information de validation de la signature
     * @throws AuthAppv3SignatureInvalideException s'il n'a pas été possible de vérifier la signature
     */
    private boolean validerSignature(SignedJWT pJeton, RSAPublicKey pPublicKey)
            throws AuthAppv3SignatureInvalideException {

        // A new verifier is built for each call from the key matching the token's KID.
        // pJeton.verify returns false when the signature does not match.
        JWSVerifier verifier = new RSASSAVerifier(pPublicKey);

        boolean isJetonValide = false;

        try {
            isJetonValide = pJeton.verify(verifier);
        } catch (JOSEException pJOSEException) {
            //Construire le message d'erreur
            String message = "Une erreur est survenue lors de la vérification de la signature du jeton "
                    + pJeton.serialize();
            //Log
            LOGGER.error(message, pJOSEException);

            throw new AuthAppv3SignatureInvalideException(message);
        }

        return isJetonValide;
    }

    /**
     * Vérifie que le CN du certificat associé au KID est égal à l'issuer et au KID du jeton
     */
    @Override
    public void validerCNfromIssuerAndKid( SignedJWT pJeton) throws AuthAppv3SignatureInvalideException {

        // The kid is read from the already parsed header; only the claims need parsing, and that
        // parsing happens inside the try.
        String kid = pJeton.getHeader().getKeyID();

        if (authAppProvider == null) {
            throw new AuthAppv3SignatureInvalideException("Le provider permettant de récupérer le certificat "
                    + "n'a pas correctement été initialisé");
        }

        try {
        // getJWTClaimsSet may throw ParseException; it is caught below and rethrown as a signature
        // exception with the serialized token logged.
        String issuer = pJeton.getJWTClaimsSet().getIssuer();

        // The certificate is found with the same kid that recupererClePublique uses to find the
        // public key.
        X509Certificate cert = authAppProvider.getX509Certificate(kid);

        String CN = extractCertCN(cert);

        // The CN must equal both the issuer and the kid, so the two must also be identical to each
        // other. Example: kid "app1", issuer "app1", subject "CN=app1, O=x" pass. A null issuer
        // fails because CN.equals(null) is false. This exception is not one of the caught types,
        // so it leaves the method without being logged.
        if (!CN.equals(issuer) || !CN.equals(kid)) {
            String message = "Une erreur est survenue lors de la vérification de la signature du jeton le kid : " + kid +", l'issuer : " + issuer +", et le CN :" + CN + " ne sont pas egaux";
            throw new AuthAppv3SignatureInvalideException(message);
        }
        }

        catch (AuthAppException | ParseException pException) {
            //Construire le message d'erreur
            String message = "Une erreur est survenue lors de la vérification de la signature du jeton "
                    + pJeton.serialize();
            //Log
            LOGGER.error(message, pException);

            throw new AuthAppv3SignatureInvalideException(message);
        }


    }

    /**
     * Extrait le CN du sujet du certificat (dernière occurrence retenue)
     */
    private String extractCertCN(X509Certificate certificate) {
        // The subject name is split on every comma and each part is scanned for a CN entry.
        String name = certificate.getSubjectDN().getName();

        String[] cert = name.split(",");

        // Stays empty when no part holds "CN="; the comparison with the issuer and kid then fails
        // unless both are empty strings.
        String CN = "";

        for (int i = 0; i < cert.length; ++i) {
            // Any part that contains "CN=" matches, and each later match overwrites the earlier
            // one. Example: "CN=a, OU=b, CN=c" gives "c". The trim removes the space left after
            // the comma.
            if (cert[i].contains("CN=")) {
                CN = cert[i].replace("CN=", "").trim();
            }
        }

        // Returns the last CN value found, or an empty string when the subject has none.
        return CN;
    }
}
