/*
 * Builds signed application tokens as one string of bracketed [name=value] fields: the application
 * id, token version, a random token id, a validity window, the bean class name and the bean's
 * String getter values. CreerJetonApplicatif puts the bean values in clear text.
 * CreerJetonApplicatifChiffre serializes them separately, encrypts them in a CMS envelope for a
 * recipient certificate and adds the Base64 result as a single field. Both then sign every field
 * built so far with SHA1withRSA, using the provider's private key, and append the Base64 signature
 * as the last field. The provider supplies the application id, private key and certificates, and
 * the SecureRandom created in the constructor feeds the token id.
 */
package fr.ixvitix.securite.authapp.v2;

import fr.ixvitix.commons.codec.binary.Base64;
import fr.ixvitix.commons.codec.binary.Hex;
import fr.ixvitix.securite.authapp.Commun;
import fr.ixvitix.securite.authapp.DateUtil;
import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.provider.AuthAppProvider;

import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.text.ParseException;
import java.util.Calendar;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthAppSignature {

	private static final Logger log = LoggerFactory.getLogger(AuthAppSignature.class);

	// Le provider "BC" demandé par CreerJetonApplicatifChiffre
	static {
		// Runs once when the class loads. Security.addProvider returns -1 and changes nothing if a
		// provider with the same name is already installed.
		Security.addProvider(new BouncyCastleProvider());
	}

	private AuthAppProvider crypto = null;

	private String idApplication = null;

	/**
	 * Brackets delimit every token field, which is why bean values containing them are rejected.
	 */
	public static final String[] caracteresInterdits = { "[", "]" };

	private SecureRandom random = null;

	// en S : 5 minutes
	private int dureeVieJeton = 300;

	// en ms : 60 s
	private long delta = 60000;

	private long dateCreation = -1;

	private String jetonAuthAppB64 = null;

	/**
	 * Constructeur de la classe
	 * 
	 * @param pCrypto
	 *            crypto pour la gestion de la signature
	 * @throws AuthAppException
	 */
	public AuthAppSignature(AuthAppProvider pCrypto) throws AuthAppException {
		this.crypto = pCrypto;
		// The id is read once here, so later changes go through setIdApplication. A null id makes
		// both token methods throw before building anything.
		this.idApplication = crypto.getIdApplication();
		try {
			// If the platform lacks SHA1PRNG, only the exception message is carried into the
			// AuthAppException.
			this.random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new AuthAppException(e.getMessage());
		}
	}

	/**
	 * @return the delta
	 */
	public long getDelta() {
		return delta;
	}

	/**
	 * @param delta
	 *            the delta to set
	 */
	public void setDelta(long delta) {
		this.delta = delta;
	}

	/**
	 * @return the dureeVieJeton
	 */
	public int getDureeVieJeton() {
		return dureeVieJeton;
	}

	/**
	 * @param dureeVieJeton
	 *            the dureeVieJeton to set
	 */
	public void setDureeVieJeton(int dureeVieJeton) {
		this.dureeVieJeton = dureeVieJeton;
	}

	/**
	 * @return the idApplication
	 */
	public String getIdApplication() {
		return idApplication;
	}

	/**
	 * @param idApplication
	 *            the idApplication to set
	 */
	public void setIdApplication(String idApplication) {
		this.idApplication = idApplication;
	}

	/**
	 * Returns the clear token. The bean must be non-null and the application id set, otherwise an
	 * AuthAppException is thrown after logging.
	 */
	public String CreerJetonApplicatif(final Object beanProjet) throws AuthAppException {
		if (log.isDebugEnabled()) {
			log.debug(" ---- AuthAppSignature.CreerJetonApplicatif() ---- ");
		}
		// Phase de contrôle de validité de la donnée 'beanProjet'
		if (null == beanProjet) {
			final String msg = "Erreur dans la création du jeton AuthApp applicatif - le bean est null";
			log.error(msg);
			throw new AuthAppException(msg);
		}
		if (this.idApplication == null) {
			final String msg = "Erreur dans la création du jeton AuthApp applicatif - le nom de l'application est null (AuthAppProvider)";
			log.error(msg);
			throw new AuthAppException(msg);
		}
		final StringBuffer buf = new StringBuffer();

		// [AUTHAPP_NOM_APPLICATION=nomApplication]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_NOM_APPLICATION);
		buf.append("=");
		buf.append(this.idApplication);
		buf.append("]");

		// [AUTHAPP_VERSION_JETON=2.0]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_VERSION_JETON);
		buf.append("=");
		buf.append(Commun.AUTHAPP_VERSION_JETON_APPLICATIF);
		buf.append("]");

		// [AUTHAPP_JETON_ID=xyz...]
		final byte[] bufId = new byte[32];
		// Thirty-two random bytes become a 64-character hex token id, drawn fresh for each token.
		this.random.nextBytes(bufId);
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_JETON_ID);
		buf.append("=");
		buf.append(Hex.encodeHexString(bufId));
		buf.append("]");

		final Calendar calendar = Calendar.getInstance();
		// The window is centred on creation time. At 10:00 the not-before field reads 09:57, and
		// after the +6 below the not-on-or-after field reads 10:03, six minutes in all.
		calendar.add(Calendar.MINUTE, -3);

		// [AUTHAPP_NOT_BEFORE=date]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_NOT_BEFORE);
		buf.append("=");
		try {
			buf.append(DateUtil.format(calendar.getTime()));
		} catch (ParseException e1) {
			// If formatting fails, the field falls back to Date.toString(), so its text no longer
			// follows DateUtil's format.
			buf.append(calendar.getTime());
		}
		buf.append("]");

		calendar.add(Calendar.MINUTE, 6);
		// [AUTHAPP_NOT_ON_OR_AFTER=date]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_NOT_ON_OR_AFTER);
		buf.append("=");
		try {
			buf.append(DateUtil.format(calendar.getTime()));
		} catch (ParseException e1) {
			buf.append(calendar.getTime());
		}
		buf.append("]");

		// [AUTHAPP_BEAN_CLASS=nomClasse]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_BEAN_CLASS);
		buf.append("=");
		buf.append(beanProjet.getClass().getName());
		buf.append("]");
		String key = null;
		String value = null;
		String msg = null;

		// Only methods declared by the bean's own class are scanned, not inherited ones. Their
		// order is unspecified, so field order can differ between runs, and the signature covers
		// the string exactly as built.
		final Method[] listeMethod = beanProjet.getClass().getDeclaredMethods();
		if (listeMethod != null) {
			for (int i = 0; i < listeMethod.length; i++) {
				final Method method = listeMethod[i];
				// seuls les getters sans argument rendant une String sont transportés
				if (method.getName().startsWith("get") && method.getParameterTypes().length == 0
						&& method.getReturnType() == String.class) {
					// The key is the method name minus "get", so getNom yields the field
					// [Nom=...].
					key = method.getName().substring(3);
					try {
						// A null array means no arguments. A private getter fails here with
						// IllegalAccessException, and a null value skips the field entirely.
						value = (String) method.invoke(beanProjet, null);
						if (value == null) {
							continue;
						}
						// An existing "%3D" is refused because every "=" is rewritten to "%3D".
						// Otherwise a decoder could not tell the two apart: "a=b" becomes "a%3Db".
						if (value.indexOf("%3D") >= 0) {
							msg = "Erreur dans la création du jeton AuthApp applicatif - le bean Java contient un attribut non valide : '%3D'.";
							log.error(msg);
							throw new AuthAppException(msg);
						} else if (value.indexOf("=") >= 0) {
							value = value.replaceAll("=", "%3D");
						}
						// [ ou ] ne sont pas autorisés
						if (!fr.ixvitix.securite.authapp.AuthAppSignature.attributBeanValide(value)) {
							msg = "Erreur dans la création du jeton AuthApp applicatif - le bean Java contient des attributs non valides : '[',']' ou '%3D'.";
							log.error(msg);
							throw new AuthAppException(msg);
						}

						// Only values that passed the bracket check reach this point, so each
						// getter adds exactly one well-formed pair.
						buf.append("[");
						buf.append(key);
						buf.append("=");
						buf.append(value);
						buf.append("]");
					} catch (Exception e) {
						// This catch also receives the AuthAppExceptions thrown above, so their
						// messages are rewrapped with this prefix. Reflection failures end up here
						// as well.
						msg = "Erreur dans la création du jeton AuthApp applicatif - " + e;
						log.error(msg, e);
						throw new AuthAppException(msg);
					}
				}
			}
		}// if

		// The signed text covers everything built so far but not the signature field appended
		// below, so a verifier must strip that final field before checking.
		final String strSign = buf.toString();
		if (log.isDebugEnabled()) {
			log.debug("Données à signer : " + strSign);
		}
		String signatureB64 = null;
		try {
			// The algorithm is taken from the first installed provider offering it, and the
			// provider's key must be an RSA private key.
			final Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(crypto.getPrivateKey());
			signature.update(strSign.getBytes("UTF-8"));
			// The raw signature bytes are Base64-encoded so they cannot contain brackets or "=".
			signatureB64 = new String(Base64.encodeBase64(signature.sign()));
			if (log.isDebugEnabled()) {
				log.debug("Signature (B64) : " + signatureB64);
			}
		} catch (final Exception e) {
			msg = "Erreur dans la création du jeton AuthApp applicatif - " + e;
			log.error(msg, e);
			throw new AuthAppException(msg);
		}
		// [AUTHAPP_SIGNATURE=signature B64]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_SIGNATURE);
		buf.append("=");
		buf.append(signatureB64);
		buf.append("]");
		if (log.isDebugEnabled()) {
			log.debug("Jeton AuthApp applicatif : " + buf.toString());
		}

		// The clear values, the window and the token id are all readable by anyone holding the
		// token. Only the signature protects them from change.
		return buf.toString();
	}

	/**
	 * Same token layout and checks as CreerJetonApplicatif, but the bean values travel only in
	 * encrypted form, readable by the holder of the private key matching idDestinataire's
	 * certificate.
	 */
	public String CreerJetonApplicatifChiffre(final Object beanProjet, String idDestinataire) throws AuthAppException {
		if (log.isDebugEnabled()) {
			log.debug(" ---- AuthAppSignature.CreerJetonApplicatif() ---- ");
		}
		// Phase de contrôle de validité de la donnée 'beanProjet'
		if (null == beanProjet) {
			final String msg = "Erreur : le bean est null";
			log.error(msg);
			throw new AuthAppException(msg);
		}
		if (this.idApplication == null) {
			final String msg = "Erreur : le nom de l'application est null (AuthAppProvider)";
			log.error(msg);
			throw new AuthAppException(msg);
		}
		final StringBuffer buf = new StringBuffer();

		// [AUTHAPP_NOM_APPLICATION=nomApplication]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_NOM_APPLICATION);
		buf.append("=");
		buf.append(this.idApplication);
		buf.append("]");

		// [AUTHAPP_VERSION_JETON=2.0]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_VERSION_JETON);
		buf.append("=");
		buf.append(Commun.AUTHAPP_VERSION_JETON_APPLICATIF);
		buf.append("]");

		// [AUTHAPP_JETON_ID=xyz...]
		final byte[] bufId = new byte[32];
		this.random.nextBytes(bufId);
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_JETON_ID);
		buf.append("=");
		buf.append(Hex.encodeHexString(bufId));
		buf.append("]");

		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, -3);

		// [AUTHAPP_NOT_BEFORE=date]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_NOT_BEFORE);
		buf.append("=");
		try {
			buf.append(DateUtil.format(calendar.getTime()));
		} catch (ParseException e2) {
			buf.append(calendar.getTime());
		}
		buf.append("]");

		calendar.add(Calendar.MINUTE, 6);
		// [AUTHAPP_NOT_ON_OR_AFTER=date]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_NOT_ON_OR_AFTER);
		buf.append("=");
		try {
			buf.append(DateUtil.format(calendar.getTime()));
		} catch (ParseException e2) {
			buf.append(calendar.getTime());
		}
		buf.append("]");

		// [AUTHAPP_BEAN_CLASS=nomClasse]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_BEAN_CLASS);
		buf.append("=");
		buf.append(beanProjet.getClass().getName());
		buf.append("]");

		String key = null;
		String value = null;
		String msg = null;

		// The bean fields go into this separate buffer, which is encrypted and never appended to
		// the token in clear.
		final StringBuffer bufferBeanProjet = new StringBuffer();

		final Method[] listeMethod = beanProjet.getClass().getDeclaredMethods();
		if (listeMethod != null) {
			for (int i = 0; i < listeMethod.length; i++) {
				final Method method = listeMethod[i];
				// seuls les getters sans argument rendant une String sont transportés
				if (method.getName().startsWith("get") && method.getParameterTypes().length == 0
						&& method.getReturnType() == String.class) {
					key = method.getName().substring(3);
					try {
						value = (String) method.invoke(beanProjet, null);
						if (value == null) {
							continue;
						}
						if (value.indexOf("%3D") >= 0) {
							msg = "Erreur dans la création du jeton AuthApp applicatif - le bean Java contient un attribut non valide : '%3D'.";
							log.error(msg);
							throw new AuthAppException(msg);
						} else if (value.indexOf("=") >= 0) {
							value = value.replaceAll("=", "%3D");
						}
						// [ ou ] ne sont pas autorisés
						if (!fr.ixvitix.securite.authapp.AuthAppSignature.attributBeanValide(value)) {
							msg = "Erreur dans la création du jeton AuthApp applicatif - le bean Java contient des attributs non valides : '[',']' ou '%3D'.";
							log.error(msg);
							throw new AuthAppException(msg);
						}

						// buffer servant uniquement au stockage des données avant
						// chiffrement
						bufferBeanProjet.append("[");
						bufferBeanProjet.append(key);
						bufferBeanProjet.append("=");
						bufferBeanProjet.append(value);
						bufferBeanProjet.append("]");

					} catch (Exception e) {
						msg = "Erreur rencontrée pendant la sérialisation du bean : " + e;
						log.error(msg, e);
						throw new AuthAppException(msg);
					}
				}
			}
		}

		String beanChiffreB64 = null;
		try {
			byte[] dataToChiffre = bufferBeanProjet.toString().getBytes("UTF-8");

			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			// The recipient certificate is looked up by idDestinataire. A lookup failure or
			// unusable certificate ends in the encryption-phase AuthAppException.
			gen.addRecipientInfoGenerator(
					new JceKeyTransRecipientInfoGenerator(crypto.getX509Certificate(idDestinataire)).setProvider("BC"));
			// A fresh AES-128-CBC content key encrypts the data. That key is then wrapped with the
			// certificate's public key through key transport, using the BC provider registered in
			// the static block.
			CMSEnvelopedData envData = gen.generate(new CMSProcessableByteArray(dataToChiffre),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build());

			// The encoded CMS structure is Base64-encoded so it fits inside a single bracketed
			// field.
			beanChiffreB64 = new String(Base64.encodeBase64(envData.getEncoded()));

			if (log.isDebugEnabled()) {
				log.debug("Bean chiffré B64 : " + beanChiffreB64);
			}
		} catch (Exception e1) {
			msg = "Erreur rencontrée pendant la phase de chiffrement du bean : " + e1;
			log.error(msg, e1);
			throw new AuthAppException(msg);
		}

		// [AUTHAPP_BEAN_CHIFFRE=bean chiffré B64]
		buf.append("[");
		// Added before signing, so the signature covers the ciphertext and any change to it fails
		// verification.
		buf.append(Commun.PARAM_AUTHAPP_BEAN_CHIFFRE);
		buf.append("=");
		buf.append(beanChiffreB64);
		buf.append("]");

		final String strSign = buf.toString();
		if (log.isDebugEnabled()) {
			log.debug("Données à signer : " + strSign);
		}
		String signatureB64 = null;
		try {
			// The BC provider is named explicitly here. A NoSuchProviderException would occur only
			// if the static registration had not taken effect.
			final Signature signature = Signature.getInstance("SHA1withRSA", "BC");
			if (log.isDebugEnabled()) {
				log.debug("crypto.getPrivateKey() : " + crypto.getPrivateKey().getAlgorithm());
			}

			if (log.isDebugEnabled()) {
				log.debug("crypto.getPrivateKey() : " + crypto.getPrivateKey().getFormat());
			}

			signature.initSign(crypto.getPrivateKey());
			signature.update(strSign.getBytes("UTF-8"));
			signatureB64 = new String(Base64.encodeBase64(signature.sign()));

			if (log.isDebugEnabled()) {
				log.debug("Signature (B64) : " + signatureB64);
			}
		} catch (final Exception e) {
			msg = "Erreur rencontrée pendant la phase de signature du jeton AuthApp : " + e;
			log.error(msg, e);
			throw new AuthAppException(msg);
		}

		// [AUTHAPP_SIGNATURE=signature B64]
		buf.append("[");
		buf.append(Commun.PARAM_AUTHAPP_SIGNATURE);
		buf.append("=");
		buf.append(signatureB64);
		buf.append("]");

		if (log.isDebugEnabled()) {
			log.debug("Jeton AuthApp applicatif : " + buf.toString());
		}

		// The token contains the header fields, the encrypted bean and the signature, in that
		// order.
		return buf.toString();
	}

}
