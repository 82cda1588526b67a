/*
 * Static helpers for the security module's key material and mode checks. Every method returns a
 * fixed value without reading arguments or state: the generators return null, and among the mode
 * checks only flexible mode reports true.
 */
package com.alipay.sofa.security;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {

    public static void initSecurityMode(){}

    public static byte[] generateIdentityData(byte[] serverId){
        return null;
    }

    public static byte[] generateSymmetricKey() throws NoSuchAlgorithmException {
        return null;
    }

    /**
     * Generate an asymmetric key pair
     * @return  asymmetric key pair
     *         非对称密钥对
     */
    public static KeyPair generateAsymmetricKeyPair() throws NoSuchAlgorithmException {
        return null;
    }

    public static boolean isSecurityMode(){
        return false;
    }

    /**
     * The only mode check that answers true, so callers see flexible mode but neither its encrypt
     * nor its decrypt variant.
     */
    public static boolean isFlexibleMode(){
        return true;
    }

    public static boolean isDecryptFlexibleMode(){
        return false;
    }

    public static boolean isEncryptFlexibleMode(){
        return false;
    }

    public static boolean isStrictMode(){
        return false;
    }

}
