/*
 * Contract for supplying an application's key material: its own identifier, private key, public
 * key and X.509 certificate. The id-taking overloads fetch another party's public key or
 * certificate, and any failure is reported as AuthAppException.
 */
package fr.ixvitix.securite.authapp.provider;

import fr.ixvitix.securite.authapp.exception.AuthAppException;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public interface AuthAppProvider {

    public String getIdApplication();

    public PrivateKey getPrivateKey() throws AuthAppException;

    public PublicKey getPublicKey() throws AuthAppException;

    public PublicKey getPublicKey(String id) throws AuthAppException;

    public X509Certificate getX509Certificate() throws AuthAppException;

    public X509Certificate getX509Certificate(String id) throws AuthAppException;
}
