/*
 * Copies one key entry out of a password-protected keystore stream into a fresh in-memory
 * keystore. The key is re-protected with IN_MEMORY_PASSWORD, so AWSIotSslUtility can unlock it
 * without the original password.
 */
package com.telteren.vendor.awsutils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Loads the AWS IoT client certificate and its private key from a keystore.
 */
public class AWSIotKeystoreHelper {
  /**
   * Protects the key in the keystore that getIotKeystore returns, which lives only in memory.
   */
  static final char[] IN_MEMORY_PASSWORD = "in-memory".toCharArray();

  /**
   * Returns a keystore that holds only the certificate and key stored under certId, with the key
   * under IN_MEMORY_PASSWORD, or null when the stream has no key under certId.
   */
  public static KeyStore getIotKeystore(String certId, InputStream keystoreStream, String keystorePassword)
    throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchProviderException {
    try {
      KeyStore source = KeyStore.getInstance(KeyStore.getDefaultType());
      // The stream must be in the KeyStore.getDefaultType() format, and the same password opens
      // both the store and the key.
      source.load(keystoreStream, keystorePassword.toCharArray());
      if(!source.isKeyEntry(certId)) {
        return null;
      }
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null creates an empty keystore; an unloaded keystore would make setKeyEntry
      // throw.
      keyStore.load(null, null);
      keyStore.setKeyEntry(certId, source.getKey(certId, keystorePassword.toCharArray()), IN_MEMORY_PASSWORD,
        source.getCertificateChain(certId));
      return keyStore;
    } catch (CertificateException e) {
      // Wrapped so that callers have one fewer checked exception to handle.
      throw new KeyStoreException(e);
    } finally {
      // Runs on every path, including the null return and any exception, so the caller's stream
      // always ends up closed.
      keystoreStream.close();
    }
  }
}
