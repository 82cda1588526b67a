/* Stand-in for the outside cloud auth signing library (not served by any registry): the signer. */
package com.alipay.sofa.cloud.auth;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 of the data under the secret key, in base64.
 */
public class HmacSHA256Signer {

    public static final HmacSHA256Signer INSTANCE = new HmacSHA256Signer();

    public String sign(byte[] data, Credentials credentials) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(credentials.getSecretKey().getBytes(Charset.forName("UTF-8")),
                "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
