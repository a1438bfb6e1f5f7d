package fr.ixvitix.securite.authapp;

import fr.ixvitix.commons.codec.binary.Base64;
import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.provider.AuthAppProvider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestion des jetons signés d'authentification (AuthApp).
 *
 */
public class AuthAppSignature {

    private static final Logger log = LoggerFactory.getLogger(AuthAppSignature.class);

    private AuthAppProvider crypto = null;

    private String idApplication = null;

    // Permet d'interdire des attributs dans le bean (correspondant à des caractères spéciaux).
    public static final String[] caracteresInterdits = {"[","]"};

    private SecureRandom random = null;

    private int dureeVieJeton = 5 * 60;

    /** Delta en millisecondes entre durée passée à l'AS pour récupérer une clé et la commande
     * d'accès aux données. */
    private long delta = 60 * 1000;

    /** Date de création du jeton. */
    private long dateCreation = -1;

    /** Le jeton AuthApp en Base64. */
    private String jetonAuthAppB64 = null;

    /**
     * Constructeur.
     *
     * @param pCrypto Gestionnaire d'éléments cryptographiques
     * @throws AuthAppException
     */
    public AuthAppSignature(AuthAppProvider pCrypto)
    throws AuthAppException {
        super();
        crypto = pCrypto;
        // The id is copied from the provider once. setIdApplication can replace it, but the
        // private key still comes from crypto.
        idApplication = crypto.getIdApplication();
        try {
            // The constructor fails with AuthAppException if the platform has no SHA1PRNG.
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new AuthAppException(e.getMessage());
        }
    }

    /**
     * Retourne le delta temporel entre durée pour récupérer une clé et la commande d'accès
     * aux données.
     *
     * @return Returns the delta.
     */
    public long getDelta() {
        return delta;
    }

    /**
     * Initialise le delta temporel.
     *
     * @param delta Le delta à mettre.
     */
    public void setDelta(long delta) {
        // Milliseconds. It is subtracted from the remaining lifetime of the cached token in
        // CreerJetonB64.
        this.delta = delta;
    }

    /**
     * Retourne le nombre de secondes de validité du jeton applicatif.
     *
     * @return Returns the dureeVieJeton.
     */
    public int getDureeVieJeton() {
        return dureeVieJeton;
    }

    /**
     * Initialise le nombre de secondes de validité du jeton applicatif.
     *
     * @param dureeVieJeton Le nombre de secondes de validité du jeton AuthApp.
     */
    public void setDureeVieJeton(int dureeVieJeton) {
        // Later tokens use the new value, and a cached Base64 token is judged against it in
        // CreerJetonB64.
        this.dureeVieJeton = dureeVieJeton;
    }

    /**
     * Retourne l'identifiant de l'application.
     *
     * @return L'identifiant de l'application.
     */
    public String getIdApplication() {
        return idApplication;
    }

    /**
     * Initialise l'identifiant de l'application.
     *
     * @param idApplication l'identifiant de l'application.
     */
    public void setIdApplication(final String idApplication) {
        this.idApplication = idApplication;
    }

    /**
     * Générateur d'un jeton d'authentification de l'applicatif.
     *
     * @return Un jeton signé.
     * @throws AuthAppException
     */
    public byte[] CreerJeton()
    throws AuthAppException {

        // d and the buffer's debug text are filled only when debug logging is on. The buffer also
        // carries context into error logs.
        long d = 0;
        final StringBuffer buffer = new StringBuffer();
        if (log.isDebugEnabled()) {
            buffer.append("Creer jeton AuthApp : ");
            d = System.currentTimeMillis();
        }


        // A null id is refused before the token size is computed from its length.
        if (this.idApplication == null) {
            final String msg = "Erreur : le nom de l'application est null";
            buffer.append(msg);
            log.error(buffer.toString());
            throw new AuthAppException(msg);
        }

        if (log.isDebugEnabled()) {
            buffer.append("[application:" + this.idApplication + "]");
        }

        /* 1) Creation donnees du jeton :
         *  Le format est :
         *  Version       = 0x01 (1 octet) ......... Version format
         *  Identification du système de signature sur 4 octets.
         *  Date de fin de validité, sur 4 octets : secondes écoulées depuis EPOQUE.
         *  Taille du nom de l'application sur 4 octets.
         *  le nom de l'application
         * */

        final byte[] idApplicationB = this.idApplication.getBytes();
        byte[] datajeton = new byte[1 + 4 + 4 + 4 + idApplicationB.length];
        // Expiry is the current time in epoch seconds plus dureeVieJeton. For example, t = 10000
        // ms with a 300 s lifetime gives 310. It is cast to int, so it is stored on 32 bits.
        final long t = System.currentTimeMillis();
        // Date au format LONG : secondes Epoque + durée de vie jeton
        final long ts = (t / 1000) + this.dureeVieJeton;

        // Version du format des données du jeton
        datajeton[0] = Commun.VERSIONJETON;
        // ix is the write offset. After the header it is 13 (1 + 4 + 4 + 4), then 13 plus the id
        // length once the id is copied.
        int ix = 1;

        // Identification du système de signature
        byte[] algoSignLgB = Int2byteLENDIAN(4);
        // Bytes 1 to 4 hold the signature-system identifier, written as the value 4 in
        // little-endian order.
        System.arraycopy(algoSignLgB, 0, datajeton, ix, 4);
        ix += 4;

        // Date de fin de validité
        byte[] tsB = Int2byteLENDIAN((int) ts);
        // Date du jeton sur 4 octets
        System.arraycopy(tsB, 0, datajeton, ix, 4);
        ix += 4;

        // longueur en octets de l'identificant de l'application
        byte[] clientLgB = Int2byteLENDIAN(idApplicationB.length);
        // Taille de l'identifiant de l'application sur 4 octets
        System.arraycopy(clientLgB, 0, datajeton, ix, 4);
        ix += 4;

        // Identifiant de l'application
        System.arraycopy(idApplicationB, 0, datajeton, ix,
                idApplicationB.length);
        ix += idApplicationB.length;

        /* 2) Signature */
        byte[] sign = null;
        // The SHA1withRSA signature covers only datajeton. Every failure is logged with the buffer
        // text and rethrown as AuthAppException.
        try {
            final Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(crypto.getPrivateKey());
            s.update(datajeton);
            sign = s.sign();
        } catch (NoSuchAlgorithmException e2) {
            final String msg = "Erreur dans le création du jeton AuthApp - algoritme de signature inconnu : ";
            buffer.append(msg + e2);
            log.error(buffer.toString());
            throw new AuthAppException(msg + e2);
        } catch (final InvalidKeyException e) {
            final String msg = "Erreur dans le création du jeton AuthApp - clé invalide : ";
            buffer.append(msg + e);
            log.error(buffer.toString());
            throw new AuthAppException(msg + e);
        } catch (final Exception e) {
            // Exception SignatureException ou autre
            final String msg = "Erreur dans le création du jeton AuthApp : ";
            buffer.append(msg + e);
            log.error(buffer.toString());
            throw new AuthAppException(msg + e);
        }

        /* 3) ASSEMBLAGE : Données du jeton + signature */
        final byte[] jeton = new byte[datajeton.length + sign.length + 4];
        // Final token layout: datajeton, then the signature length as 4 little-endian bytes, then
        // the signature. For example, a 2048-bit RSA key gives a 256-byte signature, so 260 bytes
        // follow the data.
        System.arraycopy(datajeton, 0, jeton, 0, ix);

        // Taille de la signature
        byte[] l = Int2byteLENDIAN(sign.length);
        // The signature length goes right after the token data, at offset ix.
        System.arraycopy(l, 0, jeton, ix, 4);
        ix += 4;

        // Signature
        System.arraycopy(sign, 0, jeton, ix, sign.length);

        // Date formatting errors are ignored, so debug logging never stops token creation.
        if (log.isDebugEnabled()) {
            try {
                buffer.append("[Date de création: "
                        + DateUtil.format(new Date(t))
                        + "]");
                buffer
                .append("[Fin de validité: "
                        + DateUtil.format(new Date(ts * 1000))
                        + "]");
            } catch (final ParseException e) {
                // Erreur ignorée
            }
            buffer.append("[jeton:" + new String(Base64.encodeBase64(jeton)) + "]");
            final long f = System.currentTimeMillis();
            // d is non-zero only if debug was already enabled at the start of the method.
            final long t0 = f - d;
            buffer.append("[Duree traitement:" + t0 + "]");
            log.debug(buffer.toString());
        }
        return jeton;
    }

    /**
     * Creer le jeton AuthApp.
     * <p>
     * Si l'appel intervient moins de delta millisecondes avant la fin de validité du jeton
     * existant, création d'un nouveau jeton.
     * </p>
     *
     * @return Un jeton signé en base64.
     * @throws AuthAppException
     */
    public String CreerJetonB64()
    throws AuthAppException {

        final long now = System.currentTimeMillis();
        // A cached token is reused until now + delta passes dateCreation + lifetime. With 300 s
        // and 60 s, a new token is built after about 240 s. dateCreation is read after CreerJeton,
        // so it is at or after the time inside the token.
        if (jetonAuthAppB64 != null) {
            // Un jeton existe. Regarde si expiré.
            boolean creerJeton =
                ((now + delta) > (dateCreation + (this.dureeVieJeton * 1000)));
            if (creerJeton) {
                jetonAuthAppB64 = new String(Base64.encodeBase64(CreerJeton()));
                dateCreation = System.currentTimeMillis();
            }
        } else {
            // Création du jeton AuthApp
            jetonAuthAppB64 = new String(Base64.encodeBase64(CreerJeton()));
            dateCreation = System.currentTimeMillis();
        }

        return jetonAuthAppB64;
    }

    /**
     * Writes the int least significant byte first, for non-negative values. For example, 300 =
     * 1*256 + 44 gives {44, 1, 0, 0}.
     */
    private static byte[] Int2byteLENDIAN(final int l) {
        byte[] lg = new byte[4];
        int x = l;
        for (int i = 0; i < lg.length; i++) {
            lg[i] = (byte) (x % 256);
            x = x / 256;
        }
        return lg;
    }

    /**
     * Retourne <code>true</code> si la chaine ne contient pas les caractères spéciaux
     * interdits.
     *
     * @param value
     * Une chaine contenant peut être les caractères spéciaux.
     *
     * @return Vrai ou Faux.
     */
    public static boolean attributBeanValide(final String value) {
        // value must be non-null. Returns false as soon as any entry of caracteresInterdits ('['
        // or ']') is found.
        for (int i = 0; i < caracteresInterdits.length; i++) {
            if (value.indexOf(caracteresInterdits[i]) >= 0) { return false; }
        }
        return true;
    }

    /**
     * Création de la forme signée du Bean.
     * <br>
     * Le jeton signé servira à authentifier l'application lors de chaque appel.
     *
     *
     * @param beanProjet
     *            Le Bean du projet contenant les données à transmettre dans la signature applicative.
     *
     * @return Un jeton signé représentant le Bean sous sa forme signée.
     * @throws AuthAppException
     */
    public String CreerJetonApplicatif(final Object beanProjet)
    throws AuthAppException {
        // Both applicative token methods delegate to a new v2 AuthAppSignature built on the same
        // provider for each call.
        fr.ixvitix.securite.authapp.v2.AuthAppSignature authAppSignature = new fr.ixvitix.securite.authapp.v2.AuthAppSignature(crypto);
        return authAppSignature.CreerJetonApplicatif(beanProjet);
    }

    /**
     * Création de la forme chiffrée du Bean.
     *
     * @param beanProjet
     *            Le Bean du projet contenant les données à transmettre dans la
     *            signature applicative.
     * @param idDestinataire Id de l'application destinataire.
     *
     * @return Un jeton chiffré représentant le Bean sous sa forme chiffrée.
     * @throws AuthAppException
     */
    public String CreerJetonApplicatifChiffre(final Object beanProjet, String idDestinataire)
    throws AuthAppException {
        fr.ixvitix.securite.authapp.v2.AuthAppSignature authAppSignature = new fr.ixvitix.securite.authapp.v2.AuthAppSignature(crypto);
        return authAppSignature.CreerJetonApplicatifChiffre(beanProjet, idDestinataire);
    }

    /**
     * Signe sous forme d'une chaine de caractères les données passées. Retourne
     * la signature.
     *
     * @param data
     * A sign
     * @return the encode Base64 signed data
     * @throws AuthAppException
     * raised if an error occured.
     */
    public String signerDonnees(final String data)
    throws AuthAppException {

        // Signs the UTF-8 bytes of data and returns only the Base64 signature, not the data.
        if (log.isDebugEnabled()) {
            log.debug("Données à signer : " + data);
        }

        String signatureB64 = null;
        try {
            final Signature signature = Signature
            .getInstance("SHA1withRSA");
            signature.initSign(crypto.getPrivateKey());
            signature.update(data.getBytes("UTF-8"));

            // Signature encodée en base64
            signatureB64 = new String(Base64.encodeBase64(signature.sign()));

            if (log.isDebugEnabled()) {
                log.debug("Signature (B64) : " + signatureB64);
            }
        } catch (Exception e) {
            final String msg = "Erreur dans la création du jeton AuthApp applicatif - "
                + e;
            log.error(msg, e);
            throw new AuthAppException(msg);
        }

        return signatureB64;
    }
}
