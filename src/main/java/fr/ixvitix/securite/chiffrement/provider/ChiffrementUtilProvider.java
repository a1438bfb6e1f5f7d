package fr.ixvitix.securite.chiffrement.provider;

import fr.ixvitix.securite.chiffrement.ChiffrementUtilException;
import fr.ixvitix.securite.confreader.ReaderParametersProvider;

/**
 * getSecretKey est la première méthode appelée.
 * Cette méthode va effectuer la lecture de la clef secrete dans une jceks, valider son existence, et la mettre en cache.
 */
public class ChiffrementUtilProvider
{
    private boolean onlyParameters = false;
    private ChiffrementSymetriqueUtil csu;

    public ChiffrementUtilProvider(ReaderParametersProvider pParamProvider) {
        csu = new ChiffrementSymetriqueUtil();
        csu.init(pParamProvider);
    }

    public ChiffrementUtilProvider(String alias, String keystoreLocation, String keyPasse) {
        csu = new ChiffrementSymetriqueUtil();
        csu.init(alias,keystoreLocation, keyPasse);
        onlyParameters = true;
    }

    public ChiffrementUtilProvider(String alias, String keystoreLocation, String keyPasse, boolean staticIV) {
        csu = new ChiffrementSymetriqueUtil();
        csu.init(alias,keystoreLocation, keyPasse, staticIV);
        onlyParameters = true;
    }

    
    /**
     * Methode de chiffrement du texte en clair en parametre.
     * La clef de chiffrement utilisée est celle dont l'alias figure dans le fichier properties aux parametres "keystore.alias".
     * Si aucune clef ne correspond, une exception de type "ChiffrementUtilException" est remontée.
     * @param strToChiffre : la chaine de charactere a chiffrer
     * @return la chaine chiffree
     * @throws ChiffrementUtilException
     */
    public String chiffreSimple(String strToChiffre)
            throws ChiffrementUtilException
    {
        if (onlyParameters)
            throw new ChiffrementUtilException("vous n'avez pas initialise de fichier de configuration, essayer l'autre methode");
        return csu.chiffreSimple(strToChiffre);
    }

    /**
     * Methode de chiffrement du texte en clair en parametre.
     * La clef de chiffrement utilisée est celle dont l'alias est en parametre.
     * Si aucune clef ne correspond, une exception de type "ChiffrementUtilException" est remontée.
     * @param strToChiffre : la chaine de charactere a chiffrer
     * @param alias l'alias de la clef a utiliser
     * @return la chaine chiffree
     * @throws ChiffrementUtilException
     */
    public String chiffreSimple(String strToChiffre, String alias)
        throws ChiffrementUtilException
    {
        return this.csu.chiffreSimple(strToChiffre, alias);
    }

    /**
     * Methode de chiffrement du texte en clair en parametre.
     * La clef de chiffrement utilisée est celle dont l'alias figure dans le fichier properties aux parametres "keystore.alias".
     * Si aucune clef ne correspond, une exception de type "ChiffrementUtilException" est remontée.
     * @param strToChiffre : la chaine de charactere a chiffrer
     * @return la chaine chiffree
     * @throws ChiffrementUtilException
     */
    public String chiffre(String strToChiffre)
            throws ChiffrementUtilException
    {
        if (onlyParameters)
            throw new ChiffrementUtilException("vous n'avez pas initialise de fichier de configuration, essayer l'autre methode");
        return this.csu.chiffre(strToChiffre);
    }
    
    /**
     * Methode de chiffrement du texte en clair en parametre.
     * La clef de chiffrement utilisée est celle dont l'alias est en parametre.
     * Si aucune clef ne correspond, une exception de type "ChiffrementUtilException" est remontée.
     * @param strToChiffre : la chaine de charactere a chiffrer
     * @param alias l'alias de la clef a utiliser
     * @return la chaine chiffree
     * @throws ChiffrementUtilException
     */
    public String chiffre(String strToChiffre, String alias)
            throws ChiffrementUtilException
    {
        return this.csu.chiffre(strToChiffre, alias);
    }

    /**
     * Methode de déchiffrement du texte en chiffre en parametre.
     * La clef de chiffrement utilisée est celle dont l'alias figure dans le fichier properties aux parametres "keystore.alias".
     * Si aucune clef ne correspond, une exception de type "ChiffrementUtilException" est remontée.
     * @param strToDeChiffre : la chaine de charactere a dechiffrer
     * @return la chaine dechiffree
     * @throws ChiffrementUtilException
     */
    public String deChiffre(String strToDeChiffre)
            throws ChiffrementUtilException
    {
        if (onlyParameters)
            throw new ChiffrementUtilException("vous n'avez pas initialise de fichier de configuration, essayer l'autre methode");
        return this.csu.deChiffre(strToDeChiffre);
    }
    
    /**
     * Methode de déchiffrement du texte en chiffre en parametre.
     * La clef de chiffrement utilisée est celle dont l'alias est en parametre.
     * Si aucune clef ne correspond, une exception de type "ChiffrementUtilException" est remontée.
     * @param strToDeChiffre : la chaine de charactere a dechiffrer
     * @param alias l'alias de la clef a utiliser
     * @return la chaine dechiffree
     * @throws ChiffrementUtilException
     */
    public String deChiffre(String strToDeChiffre, String alias)
            throws ChiffrementUtilException
        {
            return this.csu.deChiffre(strToDeChiffre, alias);
        }
}
