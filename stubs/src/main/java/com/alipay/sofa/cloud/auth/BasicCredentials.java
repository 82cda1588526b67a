package com.alipay.sofa.cloud.auth;

/**
 * Stand-in for the cloud signing library's plain credentials.
 */
public class BasicCredentials implements Credentials {

    private final String accessKey;

    private final String secretKey;

    public BasicCredentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }
}
