package fr.ixvitix.securite.confreader;

import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Parametres {
	
	private String pResource;
	
    //on peut changer la clef de chiffrement/dechiffrement
	private static final byte[] ivBytes =  {(byte) 0xC9, 0x36, 0x78, (byte) 0x99, 0x12, (byte) 0x3E, (byte) 0xFA, (byte) 0xF8};
	private byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final IvParameterSpec ivSpec  = new IvParameterSpec(ivBytes);

	private FileBasedConfigurationBuilder<FileBasedConfiguration> builder = null ;
	private Configuration conf = null ;
	
	private static final Logger log = LoggerFactory.getLogger(Parametres.class);

	public static final String prefix = "B64:";


	/**
	 * initialise le fichier des parametres
	 * 
	 * @param pResource
	 * 
	 */
	public void init(String pResource) {
		
		this.pResource = pResource;
		Parameters params = new Parameters();
		
		builder =
			    new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class).configure(
			        params.properties()
			            .setFileName(pResource)
			            ); // on crée le générateur de configuration
		try {
			conf = builder.getConfiguration() ; // on récupère la configuration avec les valeurs du fichier
		} catch (ConfigurationException e) {
			conf = null ;
			e.printStackTrace();
			log.error("Exception levee sur la lecture des parametres du fichier "+pResource);
		}
	}

	 /**
	 * initialise le fichier des parametres
	 * 
	 * @param pResource
	 * @param clef : la clef utilise pour chiffrer les mots de passe
	 * 
	 */
	public void init(String pResource,String clef) {
		this.pResource = pResource;
		Parameters params = new Parameters();
		keyBytes = clef.getBytes();
			builder =
				    new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class).configure(
				        params.properties()
				            .setFileName(pResource)
				            ); // on crée le générateur de configuration
		try {
			conf = builder.getConfiguration() ; // on récupère la configuration avec les valeurs du fichier
			
		} catch (ConfigurationException e) {
			conf = null ;
			log.error("Exception levee sur la lecture des parametres du fichier "+pResource);
		}
	}

	/**
	 * recupere une chaine de la configuration à partir de sa clef
	 * 
	 * @param key : la clef de la chaine à recuperer
	 * @return La valeur si exist, null sinon
	 * 
	 */
	public String getString(String key){
		if(conf == null || builder == null) return null ;
		if(conf.getString(key) == null) return null ;
		return conf.getString(key).trim() ;
	}


	 /**
	 * Recupere les clefs de la configuration
	 * 
	 * 
	 * @return Enumeration<String> des clefs de la configuration
	 * 
	 * 
	 */
	public Enumeration<String> getKeys() {
		if(conf == null) return null ;
		return IteratorUtils.asEnumeration(conf.getKeys());
	}


	/**
	 * recupere une Boolean de la configuration à partir de sa clef.
	 * Si elle n'existe pas (ou autre cas de valeur incorrect), retourne la valeur par defaut
	 * 
	 * @param key : la clef de la chaine à recuperer
	 * @param def : la valeur par defaut a utiliser si la clef n'est pas valide
	 * @return la valeur recuperee ou la valeur par defaut
	 * 
	 */
	public boolean getBooleanValue(String key,boolean def){
		if(conf == null || builder == null) return def ; 
		String value = getString(key);

		if(value == null)
			return def ;
		boolean res = def; 
		if(!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value))
			return def ;
		try {
			res = Boolean.parseBoolean(value);
		} catch (Exception e) {
			return def ;
		}
		return res ;
	}


	/**
	 * recupere une chaine de la configuration à partir de sa clef.
	 * Dans le fichier la valeur est soit chiffrée soit en claire
	 * Si en claire, recupere la chaine et la chiffre pour la mettre dans le fichier
	 * Si chiffrée, la dechiffre et la retourne
	 * 
	 * @param key : la clef de la chaine à recuperer
	 * @return La valeur si exist, null sinon
	 * 
	 */
	public String getSecureString(String key) throws Exception{
		if(conf == null || builder == null) return null ;
		String value = conf.getString(key) ;
		if(value == null) return null ;
		if(isChiffre(value)){ // Mot de passe chiffré
			return dechiffre(value);
		}
		else { // Mot de passe en clair
			conf.setProperty(key, chiffre(value)); // on enregistre le mdp chiffre
			builder.save();
			return value ;
		}
	}


	/**
	 * dechiffre une chaine .
	 * si la chaine est chiffrée(correctement), la dechiffre et la retourne
	 * si la chaine est en claire, la chiffre et la retourne
	 * 
	 * @param value : chaine à dechiffre
	 * @return La chaine dechiffree si elle etait chiffree, la chaine chiffree si elle etait en claire
	 * 
	 */
	public String getSecureStringStandAlone(String value) throws Exception{
		if(isChiffre(value)){ // Mot de passe chiffré
			return dechiffre(value);
		}
		else { // Mot de passe en clair
			return chiffre(value);
		}
	}


	/**
	 * Test si une chaine est chiffree ou non.
	 * 
	 * 
	 * @param msg : chaine à tester
	 * @return True si la chaine est chiffree, false sinon
	 * 
	 */
	private static boolean isChiffre(String msg){
		return msg != null && msg.startsWith(prefix);
	}

	private String chiffre(String msg) throws Exception{

		Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "Blowfish"), ivSpec);
		byte[] encrypted = cipher.doFinal(msg.getBytes());

		StringBuffer sb = new StringBuffer() ;
		sb.append(prefix);
		sb.append(new String(Base64.encodeBase64(encrypted))) ;
		return sb.toString();

	}

	private String dechiffre(String msg) throws Exception{

		msg = msg.substring(prefix.length());
		Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "Blowfish"), ivSpec);
		byte[] decrypted = cipher.doFinal(Base64.decodeBase64(msg.getBytes()));
		return new String(decrypted);
	}

	public String getpResource() {
		return pResource;
	}

	

}//class
