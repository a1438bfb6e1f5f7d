package fr.ixvitix.securite.confreader;

import fr.ixvitix.securite.AbstractSecurityProvider;

import java.util.Enumeration;

public class ReaderParametersProvider extends AbstractSecurityProvider {
	
	public String pRessources;
	
	@Override
	protected void initProvider(String ConfFilename) {
		super.initProvider(ConfFilename);
	}
	@Override
	protected void initProvider(String ConfFilename,String secureKey) {
		super.initProvider(ConfFilename,secureKey);
	}
	
	/**
	 * Construction pour utiliser un local de stockage
	 * 
	 * 
	 * @param ConfFilename : le fichier de configuration
	 * @param secureKey: la clef servant à chiffrer les mot de passe, si non fourni
	 *  font utiliser la valeur par defaut
	 * 
	 */
	public ReaderParametersProvider(String ConfFilename,String secureKey) {
		initProvider(ConfFilename,secureKey);
		this.pRessources = ConfFilename ;
	}
	
	/**
	 * Construction pour utiliser un local de stockage
	 * 
	 * 
	 * @param ConfFilename : le fichier de configuration
	 * 
	 */
	public ReaderParametersProvider(String ConfFilename) {
		initProvider(ConfFilename);
	}


	/**
	 * recupere une chaine de la configuration à partir de sa clef
	 * 
	 * @param key : la clef de la chaine à recuperer
	 * @return La valeur si exist, null sinon
	 * 
	 */
	public String getSecureString(String key) throws Exception {
		return sp.getSecureString(key) ;
	}

	/**
	 * recupere une chaine de la configuration à partir de sa clef
	 * 
	 * @param key : la clef de la chaine à recuperer
	 * @return La valeur si exist, null sinon
	 * 
	 */
	public String getString(String key) {
		return sp.getString(key) ;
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
	public boolean getBooleanValue(String key, boolean def) {
		return sp.getBooleanValue(key, def) ;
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
	public String getSecureStringStandAlone(String value) throws Exception {
		return sp.getSecureStringStandAlone(value) ;
	}

	/**
	 * recupere les paramètres donnés en entrée
	 * 
	 * 
	 * @return les ressources si elles sont en local
	 * 
	 * 
	 */
	public String getpResource() {
		return sp.getpResource();
	}
	
	 /**
	 * Recupere les clefs de la configuration
	 * 
	 * 
	 * @return Enumeration<String> des clefs de la configuration
	 * 
	 * 
	 */
	public Enumeration<String> getKeys(){
		return sp.getKeys();
	}
}//class
