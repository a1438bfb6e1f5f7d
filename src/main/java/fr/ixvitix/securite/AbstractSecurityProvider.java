/*
 * Base for providers that hold a Parametres object, built and initialised from a configuration
 * file name and optionally a key.
 */
package fr.ixvitix.securite;

import fr.ixvitix.securite.confreader.Parametres;

public abstract class AbstractSecurityProvider {

    /**
     * Stays null until one of the initProvider overloads runs.
     */
    protected Parametres sp = null;

    protected void initProvider(String ConfFilename) {
        sp = new Parametres();
        sp.init(ConfFilename);
    }

    protected void initProvider(String ConfFilename, String key) {
        sp = new Parametres();
        sp.init(ConfFilename, key);
    }

}
