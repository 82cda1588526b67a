/*
 * Initializes the security singleton with "server", then checks that identity-based encryption and
 * decryption each return null for a one-byte input instead of a transformed array.
 */
package com.alipay.sofa.security;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SecuritySingletonTest {

    @Test
    public void identityAndEncryptionCallsDoNothing() throws Exception {
        SecuritySingleton.INSTANCE.init("server");
        assertNull(SecuritySingleton.INSTANCE.encryptByIdentity(new byte[] { 1 }));
        assertNull(SecuritySingleton.INSTANCE.decryptByIdentity(new byte[] { 1 }));
    }
}
