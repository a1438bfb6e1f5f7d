/*
 * Serves an application's key material from one directory: the RSA private key comes from a PKCS12
 * file named after the application id, and certificates come from per-id .crt files. The
 * constructor validates the directory and creates the certificate map, so it must succeed before
 * any lookup. The no-argument public key and certificate lookups reuse the application id, and
 * public keys are taken from certificates, never from the PKCS12 file. Loaded keys and
 * certificates are cached in fields for later calls, and each lookup builds a bracketed trail that
 * is logged on error or, with timing, at debug level.
 */
package fr.ixvitix.securite.authapp.provider;

import fr.ixvitix.securite.authapp.Commun;
import fr.ixvitix.securite.authapp.exception.AuthAppException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FichierAuthAppProvider implements AuthAppProvider {

    private static final Logger log = LoggerFactory.getLogger(FichierAuthAppProvider.class);

    /**
     * Serves as the key-store alias, the base name of the .p12 file and the default certificate
     * id; the one-argument constructor leaves it null.
     */
    private String idApplication = null;

    /**
     * Holds the normalized directory; file paths are built by plain concatenation of this value,
     * the id and an extension such as ".crt".
     */
    private String repertoireCrypto = null;

    /**
     * Unlocks both the PKCS12 store and the private-key entry inside it.
     */
    private String passe = null;

    /**
     * Caches the key once loaded, so later getPrivateKey calls skip the file read.
     */
    private PrivateKey privateKey = null;

    /**
     * Raw map from id to X509Certificate. It is created in setRepertoireCrypto, sized to the
     * number of .crt files present at that moment, and filled lazily by getX509Certificate.
     */
    private HashMap listeX509Certificate = null;

    public FichierAuthAppProvider(String idApplication, String repertoireCrypto, String passe)
    throws AuthAppException {
        // Runs first, so an invalid directory throws before the id and password are stored.
        this.setRepertoireCrypto(repertoireCrypto);
        this.idApplication = idApplication;
        this.passe = passe;
    }

    public FichierAuthAppProvider(String repertoireCrypto)
    throws AuthAppException {
        this.setRepertoireCrypto(repertoireCrypto);
    }

    @Override
    public String getIdApplication() {
        return this.idApplication;
    }

    @Override
    public PrivateKey getPrivateKey()
    throws AuthAppException {
        long d = 0;
        long f = 0;
        long t = 0;
        final String msgErreur = "La cl\u00e9 priv\u00e9e de l'application '" +
        this.idApplication  + "' n'est pas accessible.";
        StringBuffer buffer = new StringBuffer();

        // Start time in milliseconds; the elapsed time is logged only at debug level.
        d = new Date().getTime();
        buffer.append("getPrivateKey() - ");
        buffer.append("[application:" + this.idApplication + "]");
        String nomFicCle = this.repertoireCrypto + this.idApplication + ".p12";
        buffer.append("[PKCS12:" + nomFicCle + "]");

        // On a cache hit, the whole load block below is skipped.
        if (this.privateKey != null) {
            buffer.append("[cl\u00e9 en cache]");
        }
        if (this.privateKey == null) {
            FileInputStream fis = null;
            try {
                // A missing file becomes AuthAppException carrying only the generic message; the
                // underlying exception text goes only to the error log.
                fis = new FileInputStream(nomFicCle);
            } catch (FileNotFoundException e) {
                buffer.append("[ERREUR: FileNotFoundException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            }
            KeyStore ks = null;
            try {
                ks = KeyStore.getInstance("PKCS12");
                // The store is read fully into memory here, so closing the stream in the finally
                // block below does not affect the later getKey call.
                ks.load(fis, this.passe.toCharArray());
                if (log.isDebugEnabled()) {
                    buffer.append("[Lecture PKCS12 OK]");
                }
            } catch (KeyStoreException e) {
                buffer.append("[ERREUR: KeyStoreException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            } catch (NoSuchAlgorithmException e) {
                buffer.append("[ERREUR: NoSuchAlgorithmException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            } catch (CertificateException e) {
                buffer.append("[ERREUR: CertificateException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            } catch (IOException e) {
                buffer.append("[ERREUR: IOException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    log.error("IOException sur fis.close() : " + e);
                }
            }
            try {
                // The entry is looked up under the application id with the same password. The cast
                // accepts only an RSA key; a key of another type ends in ClassCastException rather
                // than AuthAppException.
                this.privateKey = (RSAPrivateKey) ks.getKey(this.idApplication,
                this.passe.toCharArray());
                if (log.isDebugEnabled()) {
                    buffer.append("[RSAPrivateKey OK]");
                }
            } catch (KeyStoreException e) {
                buffer.append("[ERREUR: KeyStoreException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            } catch (NoSuchAlgorithmException e) {
                buffer.append("[ERREUR: NoSuchAlgorithmException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            } catch (UnrecoverableKeyException e) {
                buffer.append("[ERREUR: UnrecoverableKeyException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            }
        }
        // KeyStore.getKey returns null when no key entry exists under the alias; this check turns
        // that case into AuthAppException.
        if (this.privateKey == null) {
            buffer.append("[ERREUR: privateKey est null");
            log.error(buffer.toString());
            throw new AuthAppException(msgErreur);
        }
        // The algorithm, the format and the elapsed milliseconds (end minus start, e.g. 1200 -
        // 1185 = 15) are logged only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            f = new Date().getTime();
            t = f - d;
            buffer.append("[Algorithm:" + this.privateKey.getAlgorithm() +
            "][Format:" + this.privateKey.getFormat() + "]");
            buffer.append("[Duree traitement:" + t + "]");
            log.debug(buffer.toString());
        }
        return this.privateKey;
    }

    @Override
    public PublicKey getPublicKey()
    throws AuthAppException {
        return this.getPublicKey(this.idApplication);
    }

    @Override
    public PublicKey getPublicKey(String id)
    throws AuthAppException {
        // The public key is read from the certificate, so getPublicKey needs the id's .crt file,
        // not its .p12 file.
        X509Certificate cert = this.getX509Certificate(id);
        return cert.getPublicKey();
    }

    @Override
    public X509Certificate getX509Certificate()
    throws AuthAppException {
        return this.getX509Certificate(this.idApplication);
    }

    @Override
    public X509Certificate getX509Certificate(String id)
    throws AuthAppException {
        long d = 0;
        long f = 0;
        long t = 0;
        final String msgErreur = "Le certificat de l'application '" + id + "' n'est pas accessible.";
        StringBuffer buffer = new StringBuffer();
        buffer.append("getX509Certificate() - ");
        buffer.append("[application:" + id + "]");
        d = new Date().getTime();

        /*
         *  Lecture du certificat
         */
        X509Certificate cert = null;
        // Certificates already parsed for this id are reused without touching the disk.
        if (this.listeX509Certificate.containsKey(id)) {
            buffer.append("[certificat en cache]");
            cert = (X509Certificate) this.listeX509Certificate.get(id);
        } else {
            // For id "app1", the file read is the normalized directory followed by "app1.crt".
            String ficCert = this.repertoireCrypto + id + ".crt";
            buffer.append("[Chemin du certificat:" + ficCert + "]");
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(ficCert);
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                // Parses one certificate from the stream.
                cert = (X509Certificate) cf.generateCertificate(fis);
                // An entry is cached only after a successful parse, so a missing or bad file is
                // tried again on the next call.
                this.listeX509Certificate.put(id, cert);
            } catch (FileNotFoundException e) {
                buffer.append("[ERREUR: FileNotFoundException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            } catch (CertificateException e) {
                buffer.append("[ERREUR: CertificateException " + e);
                log.error(buffer.toString());
                throw new AuthAppException(msgErreur);
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    log.error("IOException sur fis.close() " + e);
                }
            }
        }
        // The subject, issuer and serial number are included in the log only at debug level.
        if (log.isDebugEnabled()) {
            f = new Date().getTime();
            t = f - d;
            buffer.append("[subjectDN:");
            buffer.append(cert.getSubjectDN().getName());
            buffer.append("]");
            buffer.append("[issuerDN:");
            buffer.append(cert.getIssuerDN().toString());
            buffer.append("]");
            buffer.append("[serialNumber:");
            buffer.append(cert.getSerialNumber().toString());
            buffer.append("]");
            buffer.append("[Duree traitement:" + t + "]");
            log.debug(buffer.toString());
        }
        return cert;
    }

    /**
     * Validates the directory and prepares the certificate cache; both constructors rely on this
     * step, since getX509Certificate uses the map it creates.
     */
    private void setRepertoireCrypto(String repertoireCrypto) throws AuthAppException {

        if (repertoireCrypto == null) {
            String msg = "Le paramètre 'repertoireCrypto' est null.";
            log.error(msg);
            throw new AuthAppException(msg);
        } else {
            File f = new File(repertoireCrypto);
            // The path must be an existing directory that is readable; anything else raises
            // AuthAppException.
            if (f.isDirectory() && f.canRead()) {
                // Only the count of ".crt" entries is used, to size the map; the names themselves
                // are not loaded here.
                String[] listCrt = f.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".crt");
                        }
                    }
                );
                this.listeX509Certificate = new HashMap(listCrt.length);
                // The directory is stored only after validation, in normalized form, because paths
                // are later built by direct concatenation.
                this.repertoireCrypto = Commun.normaliseNomRepertoire(repertoireCrypto);
            } else {
                String msg = "Le repertoire '" + repertoireCrypto + "' n'est pas accessible.";
                log.error(msg);
                throw new AuthAppException(msg);
            }
        }
    }
}
