/*
 * Declares a key-addressed store: presence checks, reading stored values, encrypting bytes under a
 * key, and clearing or deleting keys.
 */
package crypto;

import java.security.GeneralSecurityException;

import keystore.StoredValue;

public interface SecureStore {
    public boolean contains(String key);

    public StoredValue read(String key);

    public byte[] encrypt(String key, byte[] plaintext) throws GeneralSecurityException;

    public void clearKey(String key);

    public void deleteKey(String key);
}
