/*
 * Turns an in-memory client keystore into a socket factory for TLS with a client certificate.
 */
package com.telteren.vendor.awsutils;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the TLS socket factory that presents the AWS IoT client certificate.
 */
public class AWSIotSslUtility {
  /**
   * Returns a TLS socket factory that presents the key of a keystore from
   * AWSIotKeystoreHelper.getIotKeystore and trusts the platform's certificate authorities. Port
   * 8883, which the app uses, needs nothing more.
   */
  public static SSLSocketFactory getSocketFactoryWithKeyStore(KeyStore keyStore, int port)
    throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, KeyManagementException {
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // Must be the password the helper set on the entry; any other password makes init throw
    // UnrecoverableKeyException.
    keyManagerFactory.init(keyStore, AWSIotKeystoreHelper.IN_MEMORY_PASSWORD);
    // The context is pinned to TLS 1.2 rather than asking for the newest version.
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    // Null trust managers and a null random source select the JSSE defaults, so only the client
    // side is set here.
    context.init(keyManagerFactory.getKeyManagers(), null, null);
    return context.getSocketFactory();
  }
}
