/*
 * Checks that the helper copies the key stored under its alias into a keystore the TLS utility
 * accepts, and that asking for an alias with no key gives null.
 */
package com.telteren.vendor.awsutils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.security.KeyStore;

public class KeystoreHelpersTest {
    // device.p12: keytool -genkeypair -alias aws -keyalg EC -storetype pkcs12 -storepass secret123 -dname CN=device

    @Test
    public void keyUnderCertIdMakesSocketFactory() throws Exception {
        KeyStore keyStore = AWSIotKeystoreHelper.getIotKeystore("aws", getClass().getResourceAsStream("/device.p12"), "secret123");
        assertTrue(keyStore.isKeyEntry("aws"));
        assertNotNull(AWSIotSslUtility.getSocketFactoryWithKeyStore(keyStore, 8883));
    }

    @Test
    public void noKeyUnderAnotherAlias() throws Exception {
        // Each test opens its own stream, since getIotKeystore always closes the one it is given.
        assertNull(AWSIotKeystoreHelper.getIotKeystore("other", getClass().getResourceAsStream("/device.p12"), "secret123"));
    }
}
