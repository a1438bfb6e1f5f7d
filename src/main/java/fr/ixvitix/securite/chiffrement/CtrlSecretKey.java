/*
 * Loads secret keys from a JCEKS keystore file and caches them by alias, usually through the
 * shared instance from getInstance. On a cache miss, the one-argument lookup reads the keystore
 * path and password from a ReaderParametersProvider that must first be set with setParametres. The
 * three-argument lookup takes the path and password as arguments instead, and the no-argument
 * lookup takes the alias from the provider. All lookups share one cache, so an alias loaded one
 * way is then returned by the others without reading any file.
 */
package fr.ixvitix.securite.chiffrement;

import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CtrlSecretKey
{
    private static final Logger log = LoggerFactory.getLogger(CtrlSecretKey.class);
    /**
     * Cache of loaded keys by alias; this class only ever puts non-null keys in and never removes
     * an entry.
     */
    private Map<String, Key> listeSecretKey = null;

    /**
     * Created eagerly at class load; the constructor is public, so separately built instances have
     * their own empty cache and no provider.
     */
    private static CtrlSecretKey instance = new CtrlSecretKey();

    public static final CtrlSecretKey getInstance() {
        return instance;
    }

    /**
     * Null until setParametres is called; the one-argument lookup needs it only when the alias is
     * not cached.
     */
    private ReaderParametersProvider provider;

    public CtrlSecretKey() {
        listeSecretKey = new Hashtable<String, Key>();
    }
    /**
     * 
     * @param alias
     * @return la clef secrete dont l'alias est celui en parametre, une exception est levee si non trouvee
     * @throws ChiffrementUtilException
     */
    public Key getSecretKey (String alias)
        throws ChiffrementUtilException
    {
        // A cached alias is returned at once, without checking the provider or the keystore file.
        if (listeSecretKey.containsKey(alias)) {
            log.debug("Cle secrete '" + alias + "'en cache");
            return listeSecretKey.get(alias);
        } else {
            log.debug("Cle secrete '" + alias + "'n'est pas en cache");
            if (provider == null) {
                String msg = "Erreur : la cle secrete alias : " + alias + " n'est pas chargee et aucun fichier de configuration n'est initialise";
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
            String keystoreLocation = provider.getString("keystore.location");
            if (keystoreLocation == null) {
                String msg = "Erreur : le paramètre keystore.location est absent du fichier de configration " + provider.getpResource();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
            String keystorePasse = null;
            try {
                // Read inside its own try because getSecureString can throw; that failure is
                // reported together with the configuration resource name.
                keystorePasse = provider.getSecureString("keystore.passe");
            } catch (Exception e1) {
                String msg = "Erreur dans la lecture du paramètre keystore.passe du fichier de configration " + provider.getpResource() + " - " + e1.getMessage();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
            if (keystorePasse == null) {
                String msg = "Erreur : le paramètre keystore.passe est absent du fichier de configration " + provider.getpResource();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }

            InputStream keystoreStream = null;
            Key secretKey = null;
            try {
                keystoreStream = new FileInputStream(keystoreLocation);
                KeyStore keystore = KeyStore.getInstance("JCEKS");
                // The same password opens the keystore and the key entry, so a key stored under a
                // different key password cannot be read here.
                keystore.load(keystoreStream, keystorePasse.toCharArray());
                secretKey = keystore.getKey(alias, keystorePasse.toCharArray());
            } catch (Exception e) {
                String msg = "Erreur dans la lecture de la cle secrete alias : " + alias + " - " + e.getMessage();
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            } finally {
                // Closing in finally runs after success and failure alike; an IOException on close
                // replaces whatever exception the try block threw.
                try {
                    if (keystoreStream != null)
                        keystoreStream.close();
                } catch (IOException e) {
                    String msg = "IOException : " + e.getMessage();
                    log.error(msg);
                    throw new ChiffrementUtilException(msg);
                }
            }
            // KeyStore.getKey returns null when the alias has no key entry; such aliases are not
            // cached, so every later call reads the file again and throws again.
            if (secretKey != null) {
                log.debug("Mise en cache de la cle secrete '" + alias + "'");
                listeSecretKey.put(alias, secretKey);
                return secretKey;
            } else {
                String msg = "Erreur la cle secrete alias : " + alias + " est null";
                log.error(msg);
                throw new ChiffrementUtilException(msg);
            }
        }
    }

    /**
     * Same flow as the one-argument lookup but with the keystore path and password passed in; if
     * the alias is already cached, these two arguments are neither checked nor used.
     */
    public Key getSecretKey (String alias, String keystoreLocation, String keystorePasse)
            throws ChiffrementUtilException
        {
            if (listeSecretKey.containsKey(alias)) {
                log.debug("Cle secrete '" + alias + "'en cache");
                return listeSecretKey.get(alias);
            } else {
                log.debug("Cle secrete '" + alias + "'n'est pas en cache");
                if (keystoreLocation == null) {
                    String msg = "Erreur : le paramètre keystoreLocation n'est pas definie en parametre";
                    log.error(msg);
                    throw new ChiffrementUtilException(msg);
                }
                if (keystorePasse == null) {
                    String msg = "Erreur : le paramètre keystorePasse n'est pas definie en parametre";
                    log.error(msg);
                    throw new ChiffrementUtilException(msg);
                }

                InputStream keystoreStream = null;
                Key secretKey = null;
                try {
                    keystoreStream = new FileInputStream(keystoreLocation);
                    KeyStore keystore = KeyStore.getInstance("JCEKS");
                    keystore.load(keystoreStream, keystorePasse.toCharArray());
                    secretKey = keystore.getKey(alias, keystorePasse.toCharArray());
                } catch (Exception e) {
                    String msg = "Erreur dans la lecture de la cle secrete alias : " + alias + " - " + e.getMessage();
                    log.error(msg);
                    throw new ChiffrementUtilException(msg);
                } finally {
                    try {
                        if (keystoreStream != null)
                            keystoreStream.close();
                    } catch (IOException e) {
                        String msg = "IOException : " + e.getMessage();
                        log.error(msg);
                        throw new ChiffrementUtilException(msg);
                    }
                }
                if (secretKey != null) {
                    log.debug("Mise en cache de la cle secrete '" + alias + "'");
                    listeSecretKey.put(alias, secretKey);
                    return secretKey;
                } else {
                    String msg = "Erreur la cle secrete alias : " + alias + " est null";
                    log.error(msg);
                    throw new ChiffrementUtilException(msg);
                }
            }
        }

    public Key getSecretKey ()
        throws ChiffrementUtilException
    {
        // The alias comes from the keystore.alias entry of the provider set by setParametres, then
        // goes through the cached one-argument lookup.
        String keystoreAlias = provider.getString("keystore.alias");
        if (keystoreAlias == null) {
            String msg = "Erreur : le paramètre keystore.alias est absent du fichier de configration " + provider.getpResource();
            log.error(msg);
            throw new ChiffrementUtilException(msg);
        }
        return getSecretKey(keystoreAlias);
    }
    public ReaderParametersProvider getParametres() {
        return provider;
    }
    public void setParametres(ReaderParametersProvider pProvider) {
        // Replacing the provider leaves the cache as it is, so keys already loaded keep being
        // returned even if the new configuration points to another keystore.
        this.provider = pProvider;
    }
}
