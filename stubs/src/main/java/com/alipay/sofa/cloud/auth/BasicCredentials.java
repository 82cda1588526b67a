/* Stand-in for the outside cloud auth signing library (not served by any registry): plain credentials. */
package com.alipay.sofa.cloud.auth;

public class BasicCredentials implements Credentials {

    private final String accessKey;

    private final String secretKey;

    public BasicCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }
}
