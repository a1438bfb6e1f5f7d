/*
 * Creates and validates signed JWTs for AuthApp v3, and supplies the HTTP header names and a
 * correlation identifier. Creation builds a header and claims through an IAuthAppv3Generation,
 * signs the token and serializes it, prefixing "Bearer " when the v3 header mode is on. Validation
 * strips that prefix and parses the token. It then checks CN, issuer and kid consistency, keeps
 * the kid inside the certificate directory, verifies the signature and finally checks audience and
 * the time claims through an IAuthAppv3Validation. Both helper services are built on first use and
 * kept in fields for later calls.
 */
package fr.ixvitix.securite.authapp.v3.service.impl;

import com.nimbusds.jwt.SignedJWT;

import fr.ixvitix.commons.codec.binary.Hex;
import fr.ixvitix.securite.authapp.Commun;
import fr.ixvitix.securite.authapp.v3.constantes.AuthAppConstantes;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3ClaimInvalideException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3Exception;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureException;
import fr.ixvitix.securite.authapp.v3.exceptions.AuthAppv3SignatureInvalideException;
import fr.ixvitix.securite.authapp.v3.service.IAuthAppV3;
import fr.ixvitix.securite.authapp.v3.service.IAuthAppv3Generation;
import fr.ixvitix.securite.authapp.v3.service.IAuthAppv3Validation;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * AuthAppV3Impl.java
 *
 */
public class AuthAppV3Impl implements IAuthAppV3 {

	private static final Logger LOGGER = LoggerFactory.getLogger(AuthAppV3Impl.class);
	
	/**
	 * True selects the Authorization header and a "Bearer " prefix on created and expected tokens;
	 * false selects X-Jeton-AuthApp and a bare serialized token.
	 */
	private boolean isEnteteV3;
	
	/**
	 * Application name passed to the header and claim generation; both creerJeton overloads refuse
	 * to run while it is blank.
	 */
	private String nomApp;
	
	/**
	 * Source of the header mode, application name, certificate directory, random algorithm and the
	 * CN check switch; only the first constructor sets it.
	 */
	private ReaderParametersProvider parametres;
	
	/**
	 * Built on the first creerJeton call and reused afterwards, so the arguments of that first
	 * call decide how later tokens are generated.
	 */
	private IAuthAppv3Generation authAppv3Generation;
	
	/**
	 * Built on the first validerJeton call and reused afterwards by the signature and claim
	 * checks.
	 */
	private IAuthAppv3Validation authAppv3Validation;
	
	
	public AuthAppV3Impl(ReaderParametersProvider parametres) {
		this.parametres = parametres;
		// Boolean.parseBoolean yields true only for "true" in any letter case; a missing or other
		// value leaves the v3 header mode off.
		this.isEnteteV3 = Boolean.parseBoolean(parametres.getString(Commun.PARAM_ACTIVATION_ENTETE_AUTHAPPV3));
		this.nomApp = parametres.getString(Commun.PARAM_AUTHAPP_NOM_APP);
	}

	public AuthAppV3Impl(Boolean isEnteteV3, String nomApp) {
		// The Boolean argument is unboxed into a primitive field, so a null value throws a
		// NullPointerException here.
		this.isEnteteV3 = isEnteteV3;
		this.nomApp = nomApp;
	}
	
	public AuthAppV3Impl(Boolean isEnteteV3) {
		// Leaves nomApp and parametres unset, so creerJeton on such an instance stops at the blank
		// name check.
		this.isEnteteV3 = isEnteteV3;
	}


	/* (non-Javadoc)
	 * @see fr.ixvitix.securite.authapp.v3.service.IAuthAppV3#creerJeton(java.util.List)
	 */
	@Override
	public final String creerJeton(List<String> pListeAudience) throws AuthAppv3Exception, AuthAppv3SignatureException {
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Création du jeton AuthApp v3");
		}
		
		// isBlank rejects null, empty and whitespace-only names before any generation service is
		// built.
		if(StringUtils.isBlank(this.nomApp)) {
			
			String message = "Le nomApp n'est pas configuré, veuillez regarder le paramètre authapp.nom.application";
			LOGGER.error(message);
	
			throw new AuthAppv3Exception(message);
			
		}
		
		// The synchronized helper builds a service only when the value passed in is still null;
		// the result must be stored back here, because assigning its parameter does not change
		// this field.
		if(authAppv3Generation == null) {
			authAppv3Generation = initialisationDuServiceAuthAppv3Generation(authAppv3Generation);
		}
			
		// Génération du jeton
		SignedJWT jeton = new SignedJWT(authAppv3Generation.genererEnteteJeton(nomApp), authAppv3Generation.genererClaimsJeton(nomApp, pListeAudience));
		
		// Ajout de la signature
		authAppv3Generation.signerJeton(jeton);
		
		
		String jetonSerialise = null;
		
		// In v3 mode the scheme prefix is part of the returned string, so it can go straight into
		// the Authorization header; a compact token "a.b.c" becomes "Bearer a.b.c".
		if(isEnteteV3) {
			
			jetonSerialise = AuthAppConstantes.MECANISME_AUTHENTIFICATION_JETON + jeton.serialize();
			
		} else {
			
			jetonSerialise = jeton.serialize();
			
		}
		

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Le jeton AuthApp v3 a bien été créé.");
		}
		
		return jetonSerialise;
	}
	

	/*
	 * (non-Javadoc)
	 * @see fr.ixvitix.securite.authapp.v3.service.IAuthAppV3#creerJeton(java.util.List, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public final String creerJeton(List<String> pListeAudience, String nom_app, String repertoireCle, String mdp, String dureeValiditeString) throws AuthAppv3Exception, AuthAppv3SignatureException {
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Création du jeton AuthApp v3");
		}
		
		// The check is on the configured nomApp field, and that field, not nom_app, is what the
		// header and claims below receive.
		if(StringUtils.isBlank(this.nomApp)) {
			
			String message = "Le nomApp n'est pas configuré, veuillez regarder le paramètre authapp.nom.application";
			LOGGER.error(message);
	
			throw new AuthAppv3Exception(message);
			
		}
		
		if(authAppv3Generation == null) {
			// The key directory and password take effect only when the service is built here; once
			// authAppv3Generation exists, later calls with other values reuse it.
			authAppv3Generation = initialisationDuServiceAuthAppv3Generation(authAppv3Generation, nom_app, repertoireCle, mdp);
		}
			
		// Génération du jeton
		SignedJWT jeton = new SignedJWT(authAppv3Generation.genererEnteteJeton(nomApp), authAppv3Generation.genererClaimsJeton(nomApp, pListeAudience, dureeValiditeString));
		
		// Ajout de la signature
		authAppv3Generation.signerJeton(jeton);
		
		
		String jetonSerialise = null;
		
		if(isEnteteV3) {
			
			jetonSerialise = AuthAppConstantes.MECANISME_AUTHENTIFICATION_JETON + jeton.serialize();
			
		} else {
			
			jetonSerialise = jeton.serialize();
			
		}
		

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Le jeton AuthApp v3 a bien été créé.");
		}
		
		return jetonSerialise;
	}

	/**
	 * 
	 * initialisationDuServiceAuthAppv3Generation
	 * @param authAppv3Generation
	 * @return
	 */
	public final synchronized IAuthAppv3Generation initialisationDuServiceAuthAppv3Generation(IAuthAppv3Generation authAppv3Generation) {
		
		// Returns the given service unchanged when it is not null; otherwise builds one from the
		// shared parameters.
		if(authAppv3Generation == null) {
			authAppv3Generation = new AuthAppv3GenerationImpl(this.parametres);
		}
		
		return authAppv3Generation;
	}
	
	/**
	 * 
	 * initialisationDuServiceAuthAppv3Generation
	 * @param authAppv3Generation
	 * @return
	 */
	public final synchronized IAuthAppv3Generation initialisationDuServiceAuthAppv3Generation(IAuthAppv3Generation authAppv3Generation, String nom_app, String repertoireCle, String mdp) {
		
		// Builds the generator from an explicit application name, key directory and password
		// instead of the parameters provider.
		if(authAppv3Generation == null) {
			authAppv3Generation = new AuthAppv3GenerationImpl(nom_app, repertoireCle, mdp);
		}
		
		return authAppv3Generation;
	}
	
	/* (non-Javadoc)
	 * @see fr.ixvitix.securite.authapp.v3.service.IAuthAppV3#validerJeton(java.lang.String, java.util.List)
	 */
	@Override
	public final String validerJeton(String pJeton, List<String> pListeAudience) throws AuthAppv3Exception, AuthAppv3SignatureInvalideException, AuthAppv3ClaimInvalideException {
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Validation du jeton AuthApp v3");
		}
		
		// A null, empty or whitespace-only token is reported as a general error, not as a
		// signature or claim error.
		if(StringUtils.isBlank(pJeton)) {
			
			String message = "Le jeton fourni est null";
			LOGGER.error(message);
			throw new AuthAppv3Exception(message);
			
		}
		
		
		// on supprime l'en-tête d'authentification s'il elle est utilisée
		SignedJWT jeton = null;
		
		try {

			// The prefix is matched ignoring case and its seven characters are cut off before
			// parsing, so "bearer x.y.z" parses "x.y.z".
			if(isEnteteV3) {

				// A value without the "Bearer " prefix is refused as unparsable.
				if(!StringUtils.startsWithIgnoreCase(pJeton, AuthAppConstantes.MECANISME_AUTHENTIFICATION_JETON)) {
					throw new ParseException("Le jeton ne commence pas par " + AuthAppConstantes.MECANISME_AUTHENTIFICATION_JETON, 0);
				}
				jeton = SignedJWT.parse(pJeton.substring(AuthAppConstantes.MECANISME_AUTHENTIFICATION_JETON.length()));

			} else {

				jeton = SignedJWT.parse(pJeton);

			}

		} catch (ParseException pParseException) {
			
			// Both a missing prefix and a malformed token end here and are rethrown as
			// AuthAppv3Exception with the parse error as cause.
			String message = "Une erreur est survenue lors du parsing du jeton";
			LOGGER.error(message, pParseException);

			throw new AuthAppv3Exception(message, pParseException);
		}
		
		// Built from the parameters provider on first use; later calls reuse the stored service.
		if(authAppv3Validation == null) {
			
			authAppv3Validation = initialisationDuServiceAuthAppv3Validation(authAppv3Validation);
			
		}
		
		// The CN, issuer and kid consistency check runs unless the parameter is false, with true
		// passed as the default for when it is absent. The checks then run in a fixed order: the
		// kid is confined to the certificate directory before the signature is verified, and the
		// claims are read only after the signature check passes.
		boolean isCheckKidCnIssuer = this.parametres.getBooleanValue(Commun.PARAM_AUTHAPP_CHECK_CN_ISSUER, true);
		if(isCheckKidCnIssuer) {
			// Vérification (CN = ISSUER = KID)
			this.controlerIssuerKidCN(jeton);
		}else {
			LOGGER.info("Attention le controle CN = issuer = kid est desactive ");
			
		}
		
		// Contrôle que le kid ne sort pas du répertoire des certificats
		this.controlerTraversalPath(jeton.getHeader().getKeyID(), this.parametres.getString(Commun.PARAM_AUTHAPP_REP_CLES_SRV));
		
		// Vérification de la signature
		this.controlerSignatureJeton(jeton);
		
		// Vérification des Claims
		this.controlerClaimsJeton(jeton, pListeAudience);
		
		// Reached only when every check above passed; the issuer claim is returned as the name of
		// the calling application.
		String nomApplication = null;
		
		try {
		
			nomApplication = jeton.getJWTClaimsSet().getIssuer();
			
		} catch (ParseException pParseException) {
			
			String message = "Une erreur est survenue lors du parsing du jeton";
			LOGGER.error(message, pParseException);

			throw new AuthAppv3Exception(message, pParseException);
			
		}
		
		return nomApplication;
	}
	
	/* (non-Javadoc)
	 * @see fr.ixvitix.securite.authapp.v3.service.IAuthAppV3#validerJeton(java.lang.String, java.util.List, java.lang.String)
	 */
	@Override
	public final String validerJeton(String pJeton, List<String> pListeAudience, String repertoirCleSrv) throws AuthAppv3Exception, AuthAppv3SignatureInvalideException, AuthAppv3ClaimInvalideException {
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Validation du jeton AuthApp v3");
		}
		
		if(StringUtils.isBlank(pJeton)) {
			
			String message = "Le jeton fourni est null";
			LOGGER.error(message);
			throw new AuthAppv3Exception(message);
			
		}
		
		
		// on supprime l'en-tête d'authentification s'il elle est utilisée
		SignedJWT jeton = null;
		
		try {

			if(isEnteteV3) {

				// Same prefix rule as the one-argument overload: a missing prefix is turned into a
				// ParseException, and so into an AuthAppv3Exception.
				if(!StringUtils.startsWithIgnoreCase(pJeton, AuthAppConstantes.MECANISME_AUTHENTIFICATION_JETON)) {
					throw new ParseException("Le jeton ne commence pas par " + AuthAppConstantes.MECANISME_AUTHENTIFICATION_JETON, 0);
				}
				jeton = SignedJWT.parse(pJeton.substring(AuthAppConstantes.MECANISME_AUTHENTIFICATION_JETON.length()));

			} else {

				jeton = SignedJWT.parse(pJeton);

			}

		} catch (ParseException pParseException) {
			
			String message = "Une erreur est survenue lors du parsing du jeton";
			LOGGER.error(message, pParseException);

			throw new AuthAppv3Exception(message, pParseException);
		}
		
		// The directory argument is used for the kid path check on every call, but reaches the
		// validation service only when that service is first built. Unlike the first overload, the
		// CN, issuer and kid check below runs with no configuration switch.
		if(authAppv3Validation == null) {
			
			authAppv3Validation = initialisationDuServiceAuthAppv3Validation(authAppv3Validation, repertoirCleSrv);
			
		}
		
		// Vérification (CN = ISSUER = KID)
		this.controlerIssuerKidCN(jeton);
		
		// Contrôle que le kid ne sort pas du répertoire des certificats
		this.controlerTraversalPath(jeton.getHeader().getKeyID(), repertoirCleSrv);
		
		// Vérification de la signature
		this.controlerSignatureJeton(jeton);
		
		// Vérification des Claims
		this.controlerClaimsJeton(jeton, pListeAudience);
		
		String nomApplication = null;
		
		try {
		
			nomApplication = jeton.getJWTClaimsSet().getIssuer();
			
		} catch (ParseException pParseException) {
			
			String message = "Une erreur est survenue lors du parsing du jeton";
			LOGGER.error(message, pParseException);

			throw new AuthAppv3Exception(message, pParseException);
			
		}
		
		return nomApplication;
	}

	/**
	 * 
	 * initialisationDuServiceAuthAppv3Validation
	 * @param authAppv3Validation
	 * @return
	 */
	public final synchronized IAuthAppv3Validation initialisationDuServiceAuthAppv3Validation(IAuthAppv3Validation authAppv3Validation) {
		
		// Returns the given service unchanged when it is not null; otherwise builds one from the
		// shared parameters.
		if(authAppv3Validation == null) {
			authAppv3Validation = new AuthAppv3ValidationImpl(this.parametres);
		}
		
		return authAppv3Validation;
	}
	
	/**
	 * 
	 * initialisationDuServiceAuthAppv3Validation
	 * @param authAppv3Validation
	 * @return
	 */
	public final synchronized IAuthAppv3Validation initialisationDuServiceAuthAppv3Validation(IAuthAppv3Validation authAppv3Validation, String repertoirCleSrv) {
		
		// Builds the validator from an explicit server certificate directory instead of the
		// parameters provider.
		if(authAppv3Validation == null) {
			authAppv3Validation = new AuthAppv3ValidationImpl(repertoirCleSrv);
		}
		
		return authAppv3Validation;
	}
	
	/* (non-Javadoc)
	 * @see fr.ixvitix.securite.authapp.v3.service.IAuthAppV3#getJetonRequestHeader()
	 */
	@Override
	public final String getJetonRequestHeader() {
		
		String header = null;
		
		// Follows the same mode flag as creerJeton, so the header name matches the token format
		// produced: Authorization for v3, X-Jeton-AuthApp otherwise.
		if(isEnteteV3) {
			
			header = AuthAppConstantes.NOM_ENTETE_JETON_AUTHAPP_V3;
			
		} else {
			
			header = AuthAppConstantes.NOM_ENTETE_JETON_AUTHAPP_V2;
			
		}
		
		return header;
	}
	
	/* (non-Javadoc)
	 * @see fr.ixvitix.securite.authapp.v3.service.IAuthAppV3#getRequestIdRequestHeader()
	 */
	@Override
	public final String getRequestIdRequestHeader() {
			
		return AuthAppConstantes.NOM_ENTETE_REQ_ID;
		
	}

	@Override
	public final String genererIdCorrelation() throws AuthAppv3Exception {
		
		// Reads the random algorithm and the application name from the parameters on each call,
		// then delegates to the two-argument version.
		String strParamAuthAppRandomAlgo = parametres.getString(Commun.PARAM_AUTHAPP_RANDOM_ALGO);
		String nom_app = this.parametres.getString(Commun.PARAM_AUTHAPP_NOM_APP);
		
		return genererIdCorrelation(strParamAuthAppRandomAlgo, nom_app);	
	}

	/**
	 * @param strParamAuthAppRandomAlgo
	 * @param nom_app
	 * @return
	 * @throws AuthAppv3Exception
	 */
	public final String genererIdCorrelation(String strParamAuthAppRandomAlgo, String nom_app) throws AuthAppv3Exception {
		
		// Sixteen random bytes give 32 hexadecimal characters once encoded.
		byte[] buf = new byte[16];
		SecureRandom random = null;
		// Used only when no algorithm is given; a non-null but unknown name makes getInstance
		// throw NoSuchAlgorithmException.
		String secureRandomAlgorithm = "SHA1PRNG";
		
		try {

			if(strParamAuthAppRandomAlgo!=null) {
				secureRandomAlgorithm = strParamAuthAppRandomAlgo;
			}
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("secureRandomAlgorithm : " + secureRandomAlgorithm);
			}

			random = SecureRandom.getInstance(secureRandomAlgorithm);

		} catch (NoSuchAlgorithmException pNoSuchAlgorithmException) {
			
			String msg = "Exception levée pendant l'initialisation du SecureRandom " + pNoSuchAlgorithmException.getMessage();
			LOGGER.error(msg, pNoSuchAlgorithmException);
			// Only the message text is kept; the NoSuchAlgorithmException is logged but not
			// attached as the cause.
			throw new AuthAppv3Exception(msg);
		}

		StringBuffer strBuffer = new StringBuffer();
		// StringBuffer.append writes "null" for a null name, so the identifier then starts with
		// "null_".
		strBuffer.append(nom_app);
		strBuffer.append("_");
		random.nextBytes(buf);
		// The name "MonApp" and bytes 0x0A, 0xFF, ... give "MonApp_0AFF..." with 32 uppercase hex
		// digits after the underscore.
		strBuffer.append(new String(Hex.encodeHex(buf)).toUpperCase());
	
		return strBuffer.toString();
	}
	
	
	
	/*
	 * ************************** Autres méthodes internes **************************
	 */
	
	/**
	 * 
	 * controlerSignatureJeton
	 * @param pJeton
	 */
	private void controlerSignatureJeton(SignedJWT pJeton) throws AuthAppv3SignatureInvalideException {
	
		// Checked here so a token without a header fails with a signature error before the
		// validation service reads it.
		if(pJeton.getHeader() == null) {
			
			String message = "L'entête du jeton est absente";
			LOGGER.error(message);
			throw new AuthAppv3SignatureInvalideException(message);
			
		}
		
		this.authAppv3Validation.verifierSignature(pJeton);
		
	}
	
	
	/**
	 * 
	 * controlerClaimsJeton
	 * @param pJeton
	 */
	private void controlerClaimsJeton(SignedJWT pJeton, List<String> pListeAudience) throws AuthAppv3ClaimInvalideException {
		
		try {
			
			// A missing or unreadable claim set is reported with no ClaimEnum, since no single
			// claim can be blamed.
			if(pJeton.getJWTClaimsSet() == null) {
				
				String message = "Le jeton ne contient pas de claim";
				LOGGER.error(message);
				throw new AuthAppv3ClaimInvalideException(null, message);
				
			}
		
		} catch (ParseException pParseException) {
			
			String message = "Erreur lors du parsing des claims du jeton";
			LOGGER.error(message, pParseException);
			throw new AuthAppv3ClaimInvalideException(null, message, pParseException);
			
		}
		
		// One instant is shared by the three time checks so they all compare against the same
		// moment; audience is checked first, then not before, issued at and expiration.
		Date dateCourante = new Date();
		
		this.authAppv3Validation.controlerAudienceJeton(pJeton, pListeAudience);
		
		this.authAppv3Validation.controlerNotBeforeJeton(pJeton, dateCourante);
		
		this.authAppv3Validation.controlerIssuedAtJeton(pJeton, dateCourante);
		
		this.authAppv3Validation.controlerExpirationTimeJeton(pJeton, dateCourante);
		
		
	}
	
	
	/**
	 * Rejects a kid that would resolve to a certificate file outside the certificate directory;
	 * the file checked is the directory, then the kid, then ".crt".
	 */
	private void controlerTraversalPath(String kid, String repertoireCrypto) throws AuthAppv3SignatureInvalideException {
		
		// A null kid fails at once; otherwise the text "null" would be concatenated into the file
		// path.
		if(kid == null) {
			throw new AuthAppv3SignatureInvalideException("Le kid du jeton est absent");
		}
		//On enlève les ../ (le motif est une regex)
		kid = kid.replaceAll("../", "");		
		// The directory string is concatenated directly with the kid, so it needs its own trailing
		// separator: "/certs" with kid "app" gives "/certsapp.crt", which is outside "/certs" and
		// refused.
		String folderCert = repertoireCrypto;
		String ficCert = repertoireCrypto + kid + ".crt";
		File cert = new File(ficCert);
		File dossier = new File(folderCert);
		
		String absolutPath = null;
		boolean estDansDossier = false;
		
		try {
			// Canonical forms resolve ".", ".." and symbolic links, and Path.startsWith compares
			// whole name elements, so "/certs/sub/a.crt" is inside "/certs" but "/certs2/a.crt" is
			// not.
			File certCanonique = cert.getCanonicalFile();
			absolutPath = certCanonique.getPath();
			estDansDossier = certCanonique.toPath().startsWith(dossier.getCanonicalFile().toPath());
			
		} catch (IOException e) {
			LOGGER.error("Erreur lors de la résolution du chemin du certificat", e);
			// A path that cannot be resolved is treated as an invalid signature, so validation
			// stops here.
			throw new AuthAppv3SignatureInvalideException("Erreur lors de la résolution du chemin du certificat", e);
		}
		
		if( !estDansDossier ) {
			
			throw new AuthAppv3SignatureInvalideException("Attention le Kid du token contient une chemin de fichier :"+absolutPath);
		}
		
		
	}
	
	
	/**
	 * Rejects a token without a header before the validation service compares the CA certificate
	 * CN, the kid and the issuer.
	 */
	private void controlerIssuerKidCN(SignedJWT pJeton) throws AuthAppv3SignatureInvalideException {
		
		if(pJeton.getHeader() == null) {
			
			String message = "L'entête du jeton est absente";
			LOGGER.error(message);
			throw new AuthAppv3SignatureInvalideException(message);
			
		}
		
		this.authAppv3Validation.validerCNfromIssuerAndKid(pJeton);
		
	}

}
