package fr.ixvitix.securite.authapp;

import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cette classe permet de mettre à disposition des constantes ainsi que des méthodes utilitaires communes
 * aux autres classes.
 */
public class Commun {

    /**
     * Algorithme de calcul du digest implémenté dans la classe
     */
    public static final String PARAM_AUTHAPP_ALGORITHM_DIGEST = "authapp.algorithm.digest";

    /**
     * Définition de fournisseur pour l'algo
     */
    public static final String PARAM_AUTHAPP_ALGORITHM_PROVIDER = "authapp.algorithm.provider";

    /**
     * Nom de l'application
     */
    public static final String PARAM_AUTHAPP_NOM_APPLICATION = "AUTHAPP_NOM_APPLICATION";

    /**
     * Version du jeton
     */
    public static final String PARAM_AUTHAPP_VERSION_JETON = "AUTHAPP_VERSION_JETON";

    /**
     * Identifiant du jeton
     */
    public static final String PARAM_AUTHAPP_JETON_ID = "AUTHAPP_JETON_ID";

    /**
     * Constante indiquant la date de début de validité du jeton
     */
    public static final String PARAM_AUTHAPP_NOT_BEFORE = "AUTHAPP_NOT_BEFORE";

    /**
     * Constante indiquant la date de fin de validité du jeton
     */
    public static final String PARAM_AUTHAPP_NOT_ON_OR_AFTER = "AUTHAPP_NOT_ON_OR_AFTER";

    /**
     * Constante contenant la requête chiffrée
     */
    public static final String PARAM_AUTHAPP_BEAN_CHIFFRE = "AUTHAPP_BEAN_CHIFFRE";

    /**
     * Nom de l'application qui chiffre la requête
     */
    public static final String PARAM_AUTHAPP_BEAN_APPLICATION = "AUTHAPP_BEAN_APPLICATION";

    /**
     * Classe de la requête qui est chiffrée
     */
    public static final String PARAM_AUTHAPP_BEAN_CLASS = "AUTHAPP_BEAN_CLASS";

    /**
     * Constante indiquant la signature
     */
    public static final String PARAM_AUTHAPP_SIGNATURE = "AUTHAPP_SIGNATURE";

    /**
     * Constante contenant le nom de l'application qui doit appliquer la requête
     */
    public static final String PARAM_AUTHAPP_NOM_APPLICATION_DESTINATAIRE = "AUTHAPP_NOM_APPLICATION_DESTINATAIRE";

    /**
     * Version du jeton applicatif
     */
    public static final String AUTHAPP_VERSION_JETON_APPLICATIF = "2.0";

    /**
     * Paramètre contenant le nom de l'application
     */
    public static final String PARAM_AUTHAPP_NOM_APP = "authapp.nom.application";

    /**
     * Paramètre contenant le répertoire où se trouve la clé de chiffrement
     */
    public static final String PARAM_AUTHAPP_REP_CLES = "authapp.client.repertoire.cles";

    /**
     * Paramètre contenant le passw pour déchiffrer la clé privée
     */
    public static final String PARAM_AUTHAPP_PASSWD = "authapp.password";

    /**
     * Paramètre permettant d'activer l'ajout de l'entete v3
     */
    public static final String PARAM_ACTIVATION_ENTETE_AUTHAPPV3 = "securite.authapp.v3.entete";

    /**
     * Paramètre contenant la durée de validité du jeton v3
     */
    public static final String PARAM_DUREE_VALIDITE_JETON_V3 = "securite.authapp.v3.duree.validite";
    
    /**
     * Paramètre contenant l'algorithme à utiliser pour le random
     */
    public static final String PARAM_AUTHAPP_RANDOM_ALGO = "authapp.random.algorithm";

    /**
     * Paramètre contenant le répertoire où se trouvent les clés des applications côté serveur
     */
    public static final String PARAM_AUTHAPP_REP_CLES_SRV = "authapp.server.repertoire.cles";

    /**
     * Paramètre contenant une option pour désactiver le contrôle fait entre l'IdRequête de la requête et celui contenu dans la réponse
     */
    public static final String PARAM_AUTHAPP_CHECK_REQ_ID = "authapp.disable.checkRequeteID";

    /**
     * Paramètre contenant l'option pour activer le contrôle supplémentaire pour vérifier la cohérence entre l'application émetrice
     * et le CN  du certificat client.
     */
    public static final String PARAM_AUTHAPP_CHECK_CN_ISSUER = "authapp.check.kid.cn.issuer";

    /**
     * jeu de caractères
     */
    public static final String charSetName = "UTF-8";

    /**
     * version du jeton actuelle
     */
    public static final int VERSIONJETON = 1;

    private static final Logger log = LoggerFactory.getLogger(Commun.class);

    /**
     * Ecriture des caracteres composant une chaine d'Hexa
     */
    private static final String HEX_DIGITS = "0123456789abcdef";

    /**
     * Permet de convertir un tableau d'octets en chaine hexadecimale
     *
     * @param bytes tableau d'octets
     * @return chaine hexadecimale correspondant au tableau
     */
    public static String toHexString(byte[] bytes) {

        // Each byte becomes exactly two hex digits, so the buffer is sized at twice the array
        // length. For example {0x0A, (byte) 0xFF} gives "0aff".
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255. Without it, (byte) 0xFF would
            // be -1 and the shifted value would fall outside HEX_DIGITS.
            int b = bytes[i] & 0xFF;
            sb.append(HEX_DIGITS.charAt(b >>> 4)).append(HEX_DIGITS.charAt(b & 0xF));
        }
        return sb.toString();
    }

    /**
     * Permet de calculer le digest d'un fichier
     *
     * @param cheminFichier nom du fichier (avec son chemin absolu)
     * @param parametres    paramètres contenant le nom de l'algorithme de calcul du digest
     * @return hex
     * @throws AuthAppException problème de fichier ou d'algorithme inexistant
     */
    public static String calculDigestFichier(String cheminFichier, ReaderParametersProvider parametres) throws AuthAppException {

        MessageDigest msgDigest = null;
        FileInputStream fis = null;
        try {
            // MD5 is used only when the parameter is absent. An unknown algorithm name from the
            // parameter fails in getInstance and is rethrown as AuthAppException.
            String algorithmDigest = "MD5";
            if (parametres.getString(Commun.PARAM_AUTHAPP_ALGORITHM_DIGEST) != null) {
                algorithmDigest = parametres.getString(Commun.PARAM_AUTHAPP_ALGORITHM_DIGEST);
            }
            msgDigest = MessageDigest.getInstance(algorithmDigest);
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
            throw new AuthAppException(e.getMessage());
        }

        try {

            fis = new FileInputStream(cheminFichier);

            byte data[] = new byte[1024];
            // read may return fewer than 1024 bytes, so only the first cr bytes are fed to the
            // digest. The value -1 marks the end of the file.
            int cr = fis.read(data);
            while (cr != -1) {
                msgDigest.update(data, 0, cr);
                cr = fis.read(data);
            }

            fis.close();

            return Commun.toHexString(msgDigest.digest());

        } catch (FileNotFoundException e) {
            String msg = "Erreur dans le calcul du digest du fichier " + cheminFichier;
            log.error(msg, e);
            throw new AuthAppException(msg);
        } catch (IOException e) {
            String msg = "Erreur dans le calcul du digest du fichier " + cheminFichier;
            log.error(msg, e);
            throw new AuthAppException(msg);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }

    }

    /**
     * Permet de normaliser les noms de répertoires
     *
     * @param rep nom du répertoire à normaliser
     * @return rep une chaine correspondant à la normalisation
     */
    public static final String normaliseNomRepertoire(String rep) {
        String res;

        // A null name is returned unchanged.
        if (rep == null) {
            return null;
        }

        // Both separator styles are mapped to the platform one. On Windows "a/b\\c" becomes
        // "a\\b\\c\\", and elsewhere it becomes "a/b/c/".
        res = rep.replace('/', File.separatorChar);
        res = res.replace('\\', File.separatorChar);

        // Exactly one trailing separator is ensured, and an existing one is kept. An empty string
        // makes substring(-1) throw StringIndexOutOfBoundsException.
        if (res.substring(res.length() - 1).compareTo(File.separator) != 0) {
            res = res + File.separator;
        }
        return res;
    }

    /**
     * Permet de convertir une chaine octet en chaine Hexa
     *
     * @param i numérique à convertir
     * @return une chaine représentant l'hexa
     */
    public static String padHexInteger(int i) {
        // Only the low byte of i is kept, padded to two digits: 5 gives "05", -1 gives "ff" and
        // 300 gives "2c".
        return (((i & 0xFF) < 16) ? "0" : "") + Integer.toHexString(i & 0xFF);
    }

    /**
     * Permet d'obtenir une représentation en hexadécimal d'un tableau d'octets
     *
     * @param pComment envoie un commentaire au log
     * @param pTabByte le tableau d'octets à afficher
     */
    public static void dumpBytes(Logger logger, String pComment, byte[] pTabByte) {
        StringBuffer ligne16Hex = new StringBuffer("");
        // The array is scanned and formatted only when debug is enabled for the given logger.
        if (logger.isDebugEnabled()) {
            logger.debug(pComment + " de longueur : " + pTabByte.length);
            for (int i = 0; i < pTabByte.length; i++) {
                ligne16Hex.append(padHexInteger(pTabByte[i]) + " ");
                // A line break after indices 15, 31 and so on gives rows of 16 values.
                if (i % 16 == 15) {
                    ligne16Hex.append("\n");
                }
            }
            logger.debug("\n" + ligne16Hex.toString());
        }
    }


    /**
     * Reads the whole file into an array sized from File.length(). A missing file fails with
     * FileNotFoundException when the stream is opened.
     */
    public static byte[] FileToByte(String nomFichier) throws Exception {
        FileInputStream is = null;
        byte[] res;
        try {
            File file = new File(nomFichier);
            // File size
            long length = file.length();
            is = new FileInputStream(file);
            // byte Array that will contain all the file
            res = new byte[(int) length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read can return fewer bytes than asked, so the loop resumes at offset. If the stream
            // ends early with -1, the remaining bytes stay zero.
            while (offset < res.length
                    && (numRead = is.read(res, offset, res.length - offset)) >= 0) {
                offset += numRead;
            }

        } finally {

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                log.error("IOException - " + e, e);
            }
        }

        return res;
    }

    public static String FileToString(String nomFichier) throws Exception {
        // The bytes are decoded with charSetName, which is UTF-8.
        return new String(Commun.FileToByte(nomFichier), charSetName);
    }

    /**
     * Overwrites the file content three times and then deletes it. A null file is ignored, and a
     * missing file is only logged without any exception.
     */
    public static void secureDelete(File file) throws IOException {

        if (file == null) {
            return;
        }

        if(log.isDebugEnabled()){
            log.debug("Suppression du fichier : "+file.getAbsolutePath());
        }

        if (file.exists()) {

            long length = file.length();
            if(log.isDebugEnabled()){
                log.debug("Taille du fichier  : " + length+" ko");
            }

            // The size must fit in an int for the position counters below. Larger files are
            // rejected before any write.
            if (length > Integer.MAX_VALUE) {
                log.error("Le fichier est trop grand ("+length+")");
                throw new IOException("Le fichier est trop grand");
            }
            int tailleFichier = (int) length;

            RandomAccessFile raf = null;
            try {

                raf = new RandomAccessFile(file, "rw");

                // Une passe en écriture de 00
                int block = 32 * 1024;
                // data0 needs no filling because new arrays start at zero; only data1 has to be
                // set to 0xFF.
                byte[] data0 = new byte[block];
                byte[] data1 = new byte[block];
                byte[] dataR = new byte[block];
                for (int i=0; i < block; i++) {
                    data1[i] = (byte) 0xFF;
                }

                // Each pass writes whole 32 KiB blocks from position 0, so the last block can run
                // past the end. A 40 000-byte file receives 65 536 bytes per pass, and an empty
                // file gets no write before deletion.
                int pos = 0;
                raf.seek(pos);
                while (pos < tailleFichier) {
                    raf.write(data0);
                    pos += block;
                }

                // Une passe en écriture de FF
                pos = 0;
                // Seeking back to 0 makes every pass overwrite the same range instead of appending
                // after the previous pass.
                raf.seek(pos);
                while (pos < tailleFichier) {
                    raf.write(data1);
                    pos += block;
                }

                // Une passe en écriture de données aléatoirs
                pos = 0;
                raf.seek(pos);
                // Each block gets fresh random bytes from nextBytes, so blocks of this pass do not
                // repeat one buffer.
                SecureRandom random = new SecureRandom();
                while (pos < tailleFichier) {
                    random.nextBytes(dataR);
                    raf.write(dataR);
                    pos += block;
                }

                // Fermerture du fichier.
                raf.close();

                // Suppression du fichier.
                file.delete();

            } finally {
                try {
                    // This close also covers the exception path. A second close on an already
                    // closed RandomAccessFile has no effect.
                    raf.close();
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            }
        } else {
            log.error("Le fichier " + file.getAbsolutePath() + " n'existe pas.");
        }
    }

}
