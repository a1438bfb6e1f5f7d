package fr.ixvitix.securite.authapp;

import fr.ixvitix.commons.codec.binary.Base64;
import fr.ixvitix.securite.authapp.exception.AuthAppException;
import fr.ixvitix.securite.authapp.exception.ExpiredTokenAuthAppException;
import fr.ixvitix.securite.authapp.exception.InavalidTokenAuthAppException;
import fr.ixvitix.securite.authapp.provider.AuthAppProvider;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.Signature;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cette classe sert à vérifier un jeton AuthApp, c'est à dire à vérifier sa signature
 * et s'il n'a pas été modifié/perimé après son envoi.
 * Le point d'entrée de cet classe est méthode "VerifierJeton(byte[] jeton)" qui :
 *  - retourne le nom de l'application qui a envoyé le jeton si celui-ci est valide, ou 
 *  - génére une exception si ce jeton n'est pas valide 
 */
public class AuthAppVerification
{

	private static final Logger log = LoggerFactory.getLogger(AuthAppVerification.class);


	static final int VERSIONJETON = 1;

	 private AuthAppProvider provider;
	 private AntiRejeux antiRejeux = null;

	/**
	* Constructeur de la classe
	* @param provider fournisseur des clés utilisées pour la vérification
	**/
	public AuthAppVerification(AuthAppProvider provider)
	{
		this.provider = provider;
		this.antiRejeux = new AntiRejeuxImpl();
	}

	
	/** 
     * Cette méthode vérifie si les octects representés par le tableau "jeton" 
     * répondent à la structure d'un jeton AuthApp et ont été correctement signés
     * @param jeton un tableau de bytes contenant le jeton AuthApp envoyé par une application
     * @return le nom de l'application sous format String qui a envoyé ce jeton
     * @throws AuthAppException si le jeton AuthApp était vide ou de version invalide
     * @throws ExpiredTokenAuthAppException si le jeton AuthApp n'est plus valide car son délai d'utilisation a été dépassé
     * @throws InavalidTokenAuthAppException si la signature du jeton AuthApp ne peut pas être vérifiée
     */
	public String VerifierJeton( byte[] jeton) throws AuthAppException, ExpiredTokenAuthAppException, InavalidTokenAuthAppException
	{		 
		 long d = 0;
		 StringBuffer buffer = new StringBuffer();
		 if(log.isDebugEnabled()){ 
			 buffer.append("Verifier jeton AuthApp : "); 
			 d = System.currentTimeMillis();
		 } 
		// Tableau d'octects non vide
		if( (jeton != null) && (jeton.length >= 1)) 
		{			 
			 String nomApplication = null; 
			 int ix = 1;
			 // Controle de version de la structure
			 if(jeton[0] != VERSIONJETON) {
				 String msg = "Erreur : version de jeton AuthApp invalide : " + jeton[0];
				 buffer.append(msg);
				 log.error(buffer.toString());
				 throw new AuthAppException(msg);
			 }
			 ix += 4; // Date de fin de validité
			 if(jeton.length < ix + 8) {
				 String msg = "Erreur : structure du jeton AuthApp invalide";
				 buffer.append(msg);
				 log.error(buffer.toString());
				 throw new AuthAppException(msg);
			 }
			 int ts = Byte2IntLENDIAN(jeton, ix);
			 ix += 4; 
			 // controle de l'expiration 
			 long t = System.currentTimeMillis();
			 int maintenant = (int) (t / 1000);
			 int lgNomApp = Byte2IntLENDIAN( jeton, ix); 
			 ix += 4;
			 if(lgNomApp < 0 || lgNomApp > jeton.length - ix - 4) {
				 String msg = "Erreur : structure du jeton AuthApp invalide";
				 buffer.append(msg);
				 log.error(buffer.toString());
				 throw new AuthAppException(msg);
			 }
			 nomApplication = new String( jeton, ix, lgNomApp);
			 if(log.isDebugEnabled()) buffer.append("[application:"+nomApplication+"]");
			 if( maintenant - ts > 0) 
			 {
				// Le jeton est perimé 
				 try {
					String strDateFinValidite = DateUtil.format(new Date( ts*1000L));
					buffer.append("[Jeton perimé]");
					buffer.append("[Maintenant:"+DateUtil.format(new Date(t))+"]");
					buffer.append("[Fin de validité:"+strDateFinValidite+"]");
					log.error(buffer.toString());
					String msg = "Jeton de sécurité AuthApp de l'application "+nomApplication+" est perimé depuis le "+strDateFinValidite;
					throw new ExpiredTokenAuthAppException(msg);
				} catch (ParseException parseEx) {		
					throw new ExpiredTokenAuthAppException("Jeton de sécurité AuthApp de l'application "+nomApplication+" est perimé");
				}
			 }

			 ix += lgNomApp; 
			 // on récupére le bloc signé 
			 byte[] bytesToCheck = new byte[ix]; 
		     System.arraycopy(jeton, 0, bytesToCheck, 0, ix);
		     
		     int lgSign = Byte2IntLENDIAN( jeton, ix);
		     ix += 4;
		     if(lgSign < 0 || lgSign > jeton.length - ix) {
				 String msg = "Erreur : structure du jeton AuthApp invalide";
				 buffer.append(msg);
				 log.error(buffer.toString());
				 throw new AuthAppException(msg);
		     }
			 
			 byte[] bytesSignature = new byte[lgSign]; 
			 System.arraycopy(jeton, ix, bytesSignature, 0, lgSign);
			 boolean signatureValide = false; 
			 try {
				  Signature signature = Signature.getInstance("SHA1withRSA");
				  signature.initVerify(provider.getPublicKey(nomApplication));
				  signature.update(bytesToCheck);
				  signatureValide = signature.verify(bytesSignature);	
				  if(! signatureValide ) {
					 buffer.append("[Signature KO]");
					 buffer.append("[data("+bytesToCheck.length+"):"+new String(Base64.encodeBase64(bytesToCheck))+"]");
				     buffer.append("[signature("+bytesSignature.length+"):"+new String(Base64.encodeBase64(bytesSignature))+"]");
					 log.error(buffer.toString());
					 String msg = "Erreur : la signature du jeton de l'application "+nomApplication+" est invalide";
					 throw new InavalidTokenAuthAppException(msg);
				  }
			 } catch (Exception signatureEx) {
				String msg = "Exception levée dans la vérification de la signature digitale du jeton de l'application "+nomApplication;
				buffer.append(msg+" - "+ signatureEx.getMessage());
				log.error(buffer.toString());
				throw new InavalidTokenAuthAppException(msg);
			 } 
			 if(log.isDebugEnabled()) { 
				 buffer.append("[Jeton OK]");
				 long f = new Date().getTime();
				 long t0 = f - d;		
				 buffer.append("[Duree traitement:"+t0+"]");
				 log.debug(buffer.toString()); 
			 }
			 return nomApplication;
		} else {
			String msg = "Erreur : le jeton AuthApp est vide";
			buffer.append(msg);
			log.error(buffer.toString());
			throw new AuthAppException(msg);
		}
	}		 
	 
	/** 
     * Cette méthode sert à vérifier un jeton AuthApp codé en base 64 : sa signature et qu'il n'est pas modifié 
     * @param jetonB64  chaine de caractères au format base64 ("jeton AuthApp codé en base 64")
     * @return le nom de l'application qui a envoyé ce jeton
     * @throws AuthAppException si le jeton AuthApp était vide ou de version invalide
     * @throws ExpiredTokenAuthAppException si le jeton AuthApp n'est plus valide car son délai d'utilisation a été dépassé
     * @throws InavalidTokenAuthAppException si la signature du jeton AuthApp ne peut pas être vérifiée
     */
	public String VerifierJetonB64( String jetonB64) throws AuthAppException, ExpiredTokenAuthAppException, InavalidTokenAuthAppException 
	{	 
		 byte[] jeton = Base64.decodeBase64( jetonB64.getBytes());
		 return VerifierJeton(jeton);
	}	         
	
	// Lecture d'un entier codé sur 4 octets en little endian à partir de la position x
	private static int Byte2IntLENDIAN( byte b4[], int x) 
	{
		int iRet = 0 ; 
		for( int i=0; i<4; i++) {
			iRet <<= 8; 
			iRet |= (0xFF & b4[x+3 - i]); 
		}
		return iRet ; 
	}

     /** 
     * Cette méthode sert à vérifier la signature, la validité et l'unicité d'un jeton AuthApp applicatif,
     * puis à créer le bean décrit par ce jeton
     * @param jeton  chaine de caractères contenant les champs du jeton sous la forme [NOM=valeur]
     * @return le bean de la classe indiquée par AUTHAPP_BEAN_CLASS, initialisé avec les valeurs du jeton
     * @throws AuthAppException
     */
	public Object VerifierJetonApplicatif(String jeton) throws AuthAppException
	{
		if(log.isDebugEnabled()) log.debug(" ---- AuthAppVerification.VerifierJetonApplicatif() ---- " );

		if(jeton == null)
		{
			String msg = "Le jeton AuthApp applicatif est null";
			log.error(msg);
			throw new AuthAppException(msg);
		}		
		if(jeton.indexOf(Commun.PARAM_AUTHAPP_NOM_APPLICATION) < 0)
		{
			String msg = "Jeton AuthApp applicatif non valide - paramètre absent : " + Commun.PARAM_AUTHAPP_NOM_APPLICATION;
			log.error(msg);
			throw new AuthAppException(msg);
		}
		if(jeton.indexOf(Commun.PARAM_AUTHAPP_VERSION_JETON) < 0)
		{
			String msg = "Jeton AuthApp applicatif non valide - paramètre absent : " + Commun.PARAM_AUTHAPP_VERSION_JETON;
			log.error(msg);
			throw new AuthAppException(msg);
		}		
		if(jeton.indexOf(Commun.PARAM_AUTHAPP_JETON_ID) < 0)
		{
			String msg = "Jeton AuthApp applicatif non valide - paramètre absent : " + Commun.PARAM_AUTHAPP_JETON_ID;
			log.error(msg);
			throw new AuthAppException(msg);
		}		
		if(jeton.indexOf(Commun.PARAM_AUTHAPP_NOT_BEFORE) < 0)
		{
			String msg = "Jeton AuthApp applicatif non valide - paramètre absent : " + Commun.PARAM_AUTHAPP_NOT_BEFORE;
			log.error(msg);
			throw new AuthAppException(msg);
		}		
		if(jeton.indexOf(Commun.PARAM_AUTHAPP_NOT_ON_OR_AFTER) < 0)
		{
			String msg = "Jeton AuthApp applicatif non valide - paramètre absent : " + Commun.PARAM_AUTHAPP_NOT_ON_OR_AFTER;
			log.error(msg);
			throw new AuthAppException(msg);
		}		
		if(jeton.indexOf(Commun.PARAM_AUTHAPP_BEAN_CLASS) < 0)
		{
			String msg = "Jeton AuthApp applicatif non valide - paramètre absent : " + Commun.PARAM_AUTHAPP_BEAN_CLASS;
			log.error(msg);
			throw new AuthAppException(msg);
		}		
		if(jeton.indexOf(Commun.PARAM_AUTHAPP_SIGNATURE) < 0)
		{
			String msg = "Jeton AuthApp applicatif non valide - paramètre absent : " + Commun.PARAM_AUTHAPP_SIGNATURE;
			log.error(msg);
			throw new AuthAppException(msg);
		}		
		
		// Vérification de la version du jeton
		String champVersionJeton = extraireChampJeton(jeton, Commun.PARAM_AUTHAPP_VERSION_JETON);
		if(champVersionJeton.compareTo(Commun.AUTHAPP_VERSION_JETON_APPLICATIF) != 0)
		{
			String msg = "Jeton AuthApp applicatif non valide - version du jeton non supportée - version du jeton : "+champVersionJeton+
							" version supportée : "+Commun.AUTHAPP_VERSION_JETON_APPLICATIF; 
			log.error(msg);
			throw new AuthAppException(msg);
		}
		
		// Vérification des dates de validité du jeton
		String strNotBefore = extraireChampJeton(jeton, Commun.PARAM_AUTHAPP_NOT_BEFORE);
		String strNotAfter = extraireChampJeton(jeton, Commun.PARAM_AUTHAPP_NOT_ON_OR_AFTER);
		 
		Date notBefore = null;
		Date notAfter = null;
		
		
	
		try {
			 notBefore = DateUtil.parse(strNotBefore);
			 notAfter = DateUtil.parse(strNotAfter);
		} catch (ParseException dateEx){
			String msg = "Jeton AuthApp applicatif non valide - Erreur rencontrée pendant le traitement des dates"; 
			log.error(msg, dateEx);
			throw new AuthAppException(msg);
		}	
		
		Date maintenant = new Date();
		String strMaintenant;
		try {
			strMaintenant = DateUtil.format(maintenant);
		} catch (ParseException dateEx) {
			String msg = "Jeton AuthApp applicatif non valide - Erreur rencontrée pendant le traitement des dates"; 
			log.error(msg+dateEx);
			throw new AuthAppException(msg);
		}

		if(maintenant.compareTo(notBefore) < 0)
		{
			String msg = "Date non valide - AUTHAPP_NOT_BEFORE = "+strNotBefore+" - Maintenant = "+strMaintenant; 
			log.error(msg);
			throw new AuthAppException(msg);
		}			

		if(maintenant.compareTo(notAfter) > 0)
		{
			String msg = "Date non valide - AUTHAPP_NOT_ON_OR_AFTER = "+strNotAfter+" - Maintenant = "+strMaintenant; 
			log.error(msg);
			throw new AuthAppException(msg);
		}	
		if(log.isDebugEnabled()) 
			log.debug("Les dates sont valides : AUTHAPP_NOT_BEFORE = '"+strNotBefore+"' - " +
					"AUTHAPP_NOT_ON_OR_AFTER = '"+strNotAfter+"' - Maintenant = '"+strMaintenant+"'");
		
		// Identifiant unique du jeton -> risque de ECHEC si ce jeton est deja utilisé dans le passé
		String jetonID  = extraireChampJeton(jeton, Commun.PARAM_AUTHAPP_JETON_ID);
		if(this.antiRejeux.identifiantValide(jetonID) == false)
		{
			String msg = "Ce jeton a déja été utilisé - AUTHAPP_JETON_ID = "+jetonID;
			log.error(msg);
			throw new AuthAppException(msg);
		}			
		
		// Controle de la signature
		// On récupére le bloc signé
		int i = jeton.indexOf("[" + Commun.PARAM_AUTHAPP_SIGNATURE);
		String dataToCheck = jeton.substring(0, i);
		if(log.isDebugEnabled()) log.debug("Données à vérifier : "+dataToCheck);
		byte[] bytesToCheck = null; 
		try {
			bytesToCheck = dataToCheck.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			String msg = "UnsupportedEncodingException générée dans la vérification du jeton AuthApp applicatif - "+e; 
			log.error(msg, e);
			throw new AuthAppException(msg);
		} 
		

		// on recupére le bloc signature de la structure 
		String signatureB64 = extraireChampJeton(jeton, Commun.PARAM_AUTHAPP_SIGNATURE);
		if(log.isDebugEnabled()) log.debug("Signature (B64) : "+signatureB64);
		byte[] bytesSignature = null; 
		try {
			bytesSignature = Base64.decodeBase64(signatureB64.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			String msg = "UnsupportedEncodingException générée dans la vérification du jeton AuthApp applicatif - "+e;
			log.error(msg, e);
			throw new AuthAppException(msg);
		} 
		
		// Vérification de la signature du jeton 
		String nomApplication = extraireChampJeton(jeton, Commun.PARAM_AUTHAPP_NOM_APPLICATION);
		if(log.isDebugEnabled()) log.debug("Nom application : "+nomApplication); 
		try  {
			PublicKey publicKey =  provider.getPublicKey(nomApplication);
			Signature signature = Signature.getInstance("SHA1withRSA"); 
			signature.initVerify(publicKey);
			signature.update(bytesToCheck); 
			boolean signatureValide = signature.verify(bytesSignature); 
			if(signatureValide == false) {
				String msg = "La signature du jeton AuthApp de "+nomApplication+" est invalide";
				log.error(msg);
				throw new AuthAppException(msg);
			}else {
			     if(log.isDebugEnabled()) log.debug("La signature du jeton AuthApp de "+nomApplication+" est valide");
			}
			
		} catch(Exception e) {
			String msg = "Exception générée dans la vérification de la signature du jeton AuthApp"; 
			log.error(msg, e);
			throw new AuthAppException(msg);
		}		 
		// Tous les controles bloquants se sont bien passés
		
		Hashtable attributsJeton = new Hashtable();
		// extraire les attributs du bloc signé du jeton
		StringTokenizer st = new StringTokenizer( dataToCheck, "][");
		while(st.hasMoreTokens())
		{
			String value = st.nextToken();
			i = value.indexOf("=");
			if(i > 0)
			{	
				String key = value.substring(0, i);
				String val = value.substring(i+1, value.length());
				attributsJeton.put(key, val); 
			}
		}
			
		// Déchiffrement du bean
		String beanChiffreB64 = extraireChampJeton(dataToCheck, Commun.PARAM_AUTHAPP_BEAN_CHIFFRE);
		if(beanChiffreB64 != null)
		{   
			try
			{
				if(log.isDebugEnabled()) log.debug("Le jeton contient un Bean chiffré : "+beanChiffreB64);
				
				if(provider.getPrivateKey() == null)
				{
					String msg = "Impossible de dechiffrer le jeton AuthApp applicatif : la clé privée de '"+provider.getIdApplication()+"' n'est accessible.";
					log.error(msg);
					throw new AuthAppException(msg);
				}		
				
				byte[] Adechiffrer = Base64.decodeBase64(beanChiffreB64.getBytes("UTF-8"));
				CMSEnvelopedData ced = new CMSEnvelopedData(Adechiffrer);
				           
				Collection recip = ced.getRecipientInfos().getRecipients();
				KeyTransRecipientInformation rinfo =  (KeyTransRecipientInformation)recip.iterator().next();
				
				// déchiffrement du Bean
				String beanEnClair = new String(rinfo.getContent(new JceKeyTransEnvelopedRecipient(provider.getPrivateKey())));
				log.debug("Le bean en dechiffré : "+beanEnClair);
				
				// extraire tous les attributs du bean et les ajouter à la table des attributs
				st = new StringTokenizer( beanEnClair, "][");
				String value,key,val;
				while(st.hasMoreTokens())
				{
					value = st.nextToken();
					i = value.indexOf("=");
					if(i > 0)
					{	
						key = value.substring(0, i);
						val = value.substring(i+1, value.length());
						attributsJeton.put(key, val); 
					}
				}
			}  catch (Exception e) {
				String msg = "Exception générée pendant le dechiffrement du bean - "+e;
				log.error(msg, e);
				throw new AuthAppException(msg);
			}		
		}
		
		// Création du bean
		String classNameBean = extraireChampJeton(dataToCheck, Commun.PARAM_AUTHAPP_BEAN_CLASS);
		if(log.isDebugEnabled()) log.debug("On lance la création du bean Java '"+classNameBean+"'");
		Object bean = null;
		try { 
		     bean = Class.forName(classNameBean).newInstance();
		} catch (Exception creationEx){
			String msg = "Exception générée pendant la création du Bean";
			log.error(msg, creationEx);
			throw new AuthAppException(msg);
		} 
		// bean a été créé , on applique les valeurs récupérés du jeton 
		Method listeMethod[] = bean.getClass().getDeclaredMethods();
		Method method;
		String[] argsMethod = new String[1];
		for(i=0; i<listeMethod.length; i++)
		{
			method = listeMethod[i];
			if(method.getName().startsWith("set") == false)
				continue;
			String key = method.getName().substring(3);
			String value = (String)attributsJeton.get(key);
			if(value == null)
				continue;
			if(value.indexOf("%3D") >= 0)
			{
				value = value.replaceAll("%3D", "=");
			}
			argsMethod[0] = value;
			if(log.isDebugEnabled()) log.debug( classNameBean+"."+method.getName()+"('"+value+"')");
			try{
				method.invoke(bean, argsMethod);
			} catch (Exception e) {
				String msg = "Exception générée pendant la création du Bean"; 
				log.error(msg, e);
				throw new AuthAppException(msg);
			}
		}
		if(log.isDebugEnabled()) log.debug("Création du bean Java '"+classNameBean+"' réussie"); 
		return bean;
	}
	
	/**
	* Extrait de la valeur d'un champ dans une jeton AuthApp applicatif 
	* @param jeton jeton AuthApp sous forme d'une chaine de caractères
	* @param nomChamp nom du champ
	* @return la valeur du champ, ou null si le champ est absent
	*/
	public static String extraireChampJeton(String jeton, String nomChamp)
	{
		int index = jeton.indexOf(nomChamp);
		if(index < 0)
			return null;
		String tmp = jeton.substring(index + nomChamp.length());
		return tmp.substring(1, tmp.indexOf("]"));
	}
}
