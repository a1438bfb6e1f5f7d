/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, taking keys from the
 * shared CtrlSecretKey instance and exchanging Base64 text. An init overload must run first. The
 * provider overload keeps the configuration that the one-argument methods read keystore.alias
 * from, while the other two only preload a key from explicit keystore arguments. The staticIV flag
 * chosen at init selects either a fixed IV or a random IV stored ahead of the ciphertext.
 * Decryption must use the same flag as encryption because the two layouts differ.
 */
package fr.ixvitix.securite.chiffrement.provider;

import fr.ixvitix.securite.chiffrement.ChiffrementUtilException;
import fr.ixvitix.securite.chiffrement.CtrlSecretKey;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ChiffrementSymetriqueUtil
{
    private static final Logger log = LoggerFactory.getLogger(ChiffrementSymetriqueUtil.class);
    /**
     * Fixed 16-byte IV, one AES block, shared by every instance in static mode; changing these
     * bytes stops earlier static-mode ciphertexts from decrypting.
     */
    private static final byte[] staticIVBytes = new byte[]{(byte) 0xC9,0x36,0x78,(byte) 0x99,0x12,0x3E,(byte) 0xFA,(byte) 0xF8,0x1D,0x3C,0x15,(byte) 0xF2,0x14,0x57,(byte) 0xE3,(byte) 0x99};
    private static final IvParameterSpec staticIVSpec = new IvParameterSpec(staticIVBytes);

    private ReaderParametersProvider parametres;
    /**
     * False unless set by the provider init or the four-argument init; the three-argument init
     * leaves it false.
     */
    private boolean staticIV = false;

    public void init (ReaderParametersProvider pParam)
    {
        this.parametres = pParam;
        CtrlSecretKey ctrlSecretKey = CtrlSecretKey.getInstance();
        // Registering the provider on the singleton lets later one-argument key lookups load from
        // the configured keystore on a cache miss.
        ctrlSecretKey.setParametres(pParam);
        staticIV = pParam.getBooleanValue("staticIV", false);
        try {
            // Preloads the key named by keystore.alias; a failure is only logged, so init returns
            // normally and the same error surfaces at the first encryption or decryption.
            ctrlSecretKey.getSecretKey();
        } catch (ChiffrementUtilException e) {
            String msg = e.getMessage();
            log.error(msg);
        }
    }

    /**
     * Only preloads the key into the shared cache; parametres stays null, so callers must use the
     * methods that take an alias.
     */
    public void init (String alias, String keystoreLocation, String keyPasse)
    {
        CtrlSecretKey ctrlSecretKey = CtrlSecretKey.getInstance();
        try {
            // Later encryption finds the key through the one-argument lookup, which succeeds only
            // if this preload cached it or a provider was set on the singleton.
            ctrlSecretKey.getSecretKey(alias,keystoreLocation, keyPasse);
        } catch (ChiffrementUtilException e) {
            String msg = e.getMessage();
            log.error(msg);
        }
    }

    public void init (String alias, String keystoreLocation, String keyPasse, boolean staticIV)
    {
        CtrlSecretKey ctrlSecretKey = CtrlSecretKey.getInstance();
        // Unlike the three-argument init, this one sets the IV mode, which must match the mode
        // used when the data was encrypted.
        this.staticIV = staticIV;
        try {
            ctrlSecretKey.getSecretKey(alias,keystoreLocation, keyPasse);
        } catch (ChiffrementUtilException e) {
            String msg = e.getMessage();
            log.error(msg);
        }
    }

    public String chiffreSimple(String strToChiffre)
        throws ChiffrementUtilException
    {
        if (strToChiffre == null) {
            String msg = "Erreur : la chaine a chiffrer est null.";
            log.error(msg);
            throw new ChiffrementUtilException(msg);
        }
        // The alias comes from parametres, so this method needs the provider overload of init.
        String keystoreAlias = parametres.getString("keystore.alias");
        if (keystoreAlias == null) {
            String msg = "Erreur : le paramètre keystore.alias est absent du fichier de configration " + parametres.getpResource();
            log.error(msg);
            throw new ChiffrementUtilException(msg);
        }
        return chiffreSimple(strToChiffre, keystoreAlias);
    }

    public String chiffreSimple(String strToChiffre, String alias)
            throws ChiffrementUtilException
        {
            if (strToChiffre == null) {
                String msg = "Erreur : la chaine a chiffrer est null.";
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
            if (alias == null) {
                String msg = "Erreur : l'alias est null.";
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }

            Key secretKey = null;
            try {
                CtrlSecretKey ctrlSecretKey = CtrlSecretKey.getInstance();
                // A key preloaded by init is served from the cache; otherwise the singleton must
                // have a provider or this throws.
                secretKey = ctrlSecretKey.getSecretKey(alias);
            } catch (ChiffrementUtilException e) {
                // CtrlSecretKey has already logged this error, so it is logged a second time and
                // rethrown with only its message.
                String msg = e.getMessage();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
            try
            {
                // In static mode the same key and plaintext always give the same output, as no
                // random data enters the cipher.
                if (staticIV) {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey, staticIVSpec);

                    // Output is the Base64 ciphertext alone, with no IV; a 5-byte string pads to
                    // 16 bytes and encodes as 24 characters.
                    return  Base64.getEncoder().encodeToString(cipher.doFinal(strToChiffre.getBytes()));
                } else {
                    // IV aléatoire, placé en tête du chiffré comme dans chiffre()
                    return chiffreIVAleatoire(strToChiffre, secretKey);
                }
            }
            catch (Exception e) {
                // Any JCE or encoding failure is wrapped, keeping the message but not the original
                // exception.
                String msg = "Erreur dans le chiffrement simple : " + e.getMessage();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
        }
    
    public String chiffre(String strToChiffre)
            throws ChiffrementUtilException
    {
        if (strToChiffre == null) {
            String msg = "Exception ChiffrementSymetriqueUtil chiffre() : la chaine a chiffrer est null.";
            log.error(msg);
            throw new ChiffrementUtilException(msg);}
        String keystoreAlias = parametres.getString("keystore.alias");
        if (keystoreAlias == null) {
            String msg = "Erreur : le paramètre keystore.alias est absent du fichier de configration " + parametres.getpResource();
            log.error(msg);
            throw new ChiffrementUtilException(msg);
        }
        return chiffre(strToChiffre, keystoreAlias);
    }

    public String chiffre(String strToChiffre, String alias)
            throws ChiffrementUtilException
        {
            if (strToChiffre == null) {
                String msg = "Exception ChiffrementSymetriqueUtil chiffre() : la chaine a chiffrer est null.";
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
            if (alias == null) {
                String msg = "Erreur : l'alias est null.";
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }

            Key secretKey = null;
            try {
                CtrlSecretKey ctrlSecretKey = CtrlSecretKey.getInstance();
                secretKey = ctrlSecretKey.getSecretKey(alias);
            } catch (ChiffrementUtilException e) {
                String msg = e.getMessage();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
            try
            {
                if (staticIV) {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey, staticIVSpec);
    
                    return  Base64.getEncoder().encodeToString(cipher.doFinal(strToChiffre.getBytes()));
                } else {
                    // Same path as in chiffreSimple, so both methods produce interchangeable
                    // ciphertexts for a given staticIV setting.
                    return chiffreIVAleatoire(strToChiffre, secretKey);
                }
                
            }
            catch (Exception e) {
                String msg = "Erreur dans le chiffrement : " + e.getMessage();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
        }

    // Chiffre avec un IV aléatoire, placé en tête du chiffré
    private static String chiffreIVAleatoire(String strToChiffre, Key secretKey)
            throws Exception
    {
        byte[] ciphertext = null;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        int blockSize = cipher.getBlockSize();
        // The IV is one cipher block, 16 bytes for AES, drawn from a new SecureRandom on each
        // call, so encrypting the same text twice gives different results.
        byte[] initVector = new byte[blockSize];
        SecureRandom rng = new SecureRandom();
        rng.nextBytes(initVector);
        IvParameterSpec ivSpec = new IvParameterSpec(initVector);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        byte[] encoded = strToChiffre.getBytes(StandardCharsets.UTF_8);
        // For a 5-byte UTF-8 string getOutputSize gives 16, so the buffer is 16 + 16 = 32 bytes,
        // which Base64 turns into 44 characters.
        ciphertext = new byte[initVector.length + cipher.getOutputSize(encoded.length)];
        // Copy initialisation vector to the beginning of the buffer
        for (int i = 0; i < initVector.length; i++) {
            ciphertext[i] = initVector[i];
        }
        // write ciphered message after the initialisation vector in the buffer
        cipher.doFinal(encoded, 0, encoded.length, ciphertext, initVector.length);
        // Convertit en une chaine en base 64 le resultat du chiffrement
        return Base64.getEncoder().encodeToString(ciphertext);
    }
    
    public String deChiffre(String strToDeChiffre)
            throws ChiffrementUtilException
    {
        if (strToDeChiffre == null) {
            String msg = "Exception ChiffrementSymetriqueUtil deChiffre() : la chaine a chiffrer est null.";
            log.error(msg);
            throw new ChiffrementUtilException(msg);
        }
        String keystoreAlias = parametres.getString("keystore.alias");
        if (keystoreAlias == null) {
            String msg = "Exception ChiffrementSymetriqueUtil deChiffre() : le paramètre keystore.alias est absent du fichier de configration " + parametres.getpResource();
            log.error(msg);
            throw new ChiffrementUtilException(msg);
        }
        return deChiffre(strToDeChiffre, keystoreAlias);
    }

    public String deChiffre(String strToDeChiffre, String alias)
            throws ChiffrementUtilException
        {
            if (strToDeChiffre == null) {
                String msg = "Exception ChiffrementSymetriqueUtil deChiffre() : la chaine a chiffrer est null.";
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
            if (alias == null) {
                String msg = "Erreur : l'alias est null.";
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }

            Key secretKey = null;
            try {
                CtrlSecretKey ctrlSecretKey = CtrlSecretKey.getInstance();
                secretKey = ctrlSecretKey.getSecretKey(alias);
            } catch (ChiffrementUtilException e) {
                String msg = e.getMessage();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
            try
            {
                if (staticIV) {
                    // Transformation names are matched case-insensitively, so this selects the
                    // same cipher as encryption, and the fixed IV is the one used to encrypt.
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, staticIVSpec);
                    // Expects the Base64 ciphertext alone with no IV prefix, as written by the
                    // static-mode branch of chiffre or chiffreSimple.
                    return new String(cipher.doFinal(Base64.getDecoder().decode(strToDeChiffre)));
                } else {
                    byte[] ciphertext = Base64.getDecoder().decode(strToDeChiffre);
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    int blockSize = cipher.getBlockSize();
                    // Splits the decoded bytes into the IV (the first block) and the ciphertext
                    // (the rest); a 44-character input gives 32 bytes, IV bytes 0 to 15 and
                    // ciphertext bytes 16 to 31.
                    byte[] initVector = Arrays.copyOfRange(ciphertext, 0, blockSize);
                    IvParameterSpec ivSpec = new IvParameterSpec(initVector);
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
                    // Input shorter than one block gives a negative length here, and a wrong key,
                    // wrong IV mode or altered data usually fails on padding; both cases end in
                    // the catch below.
                    byte[] plaintext = cipher.doFinal(ciphertext, blockSize, ciphertext.length - blockSize);
                    return new String(plaintext, StandardCharsets.UTF_8);
                }
            }
            catch (Exception e) {
                // Invalid Base64, cipher errors and bad padding all become
                // ChiffrementUtilException with only their message.
                String msg = "Erreur dans le dechiffrement : " + e.getMessage();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
        }
}
