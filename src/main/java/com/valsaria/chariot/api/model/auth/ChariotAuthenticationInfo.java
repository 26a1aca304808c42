package com.valsaria.chariot.api.model.auth;

import com.valsaria.chariot.api.model.User;

import org.apache.shiro.authc.SaltedAuthenticationInfo;
import org.apache.shiro.crypto.hash.Sha512Hash;
import org.apache.shiro.lang.util.ByteSource;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * An extension of the Shiro {@link SaltedAuthenticationInfo} that keeps a reference
 * to the associated {@link User} object
 */
public class ChariotAuthenticationInfo implements SaltedAuthenticationInfo {

    private String realmName;
    private User user;
    /**
     * Returned by getCredentials; Shiro matches the submitted password against it using the salt
     * below.
     */
    private Sha512Hash sha512Hash;
    /**
     * The array is kept by reference and is not copied.
     */
    private byte[] salt;

    /**
     * Creates a new instance of {@link ChariotAuthenticationInfo}.
     * 
     * @param realmName
     *            - the name of the realm
     * @param user
     *            - the associated {@link User} object
     * @param sha512Hash
     *            - the stored credentials hash
     * @param salt
     *            - the salt used for the credentials hash
     */
    public ChariotAuthenticationInfo(String realmName, User user, Sha512Hash sha512Hash, byte[] salt) {
        this.realmName = realmName;
        this.user = user;
        this.sha512Hash = sha512Hash;
        this.salt = salt;
    }

    /**
     * Returns the name of the realm.
     * 
     * @return the name of the realm
     */
    public String getRealmName() {
        return this.realmName;
    }

    /**
     * Returns the {@link User} object which is used to store user information.
     * 
     * @return the {@link User} object for the authenticated user
     */
    public User getUser() {
        return this.user;
    }
    
    @Override
    public PrincipalCollection getPrincipals() {
        // The User object itself is the primary principal, so code reading the principal gets a
        // User rather than a name string.
        return new SimplePrincipalCollection(getUser(), getRealmName());
    }

    @Override
    public Object getCredentials() {
        return this.sha512Hash;
    }

    @Override
    public ByteSource getCredentialsSalt() {
        // Wraps the current contents of the salt array; a later change to that array changes the
        // salt seen here.
        return ByteSource.Util.bytes(salt);
    }
}
