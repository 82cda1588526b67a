package com.alipay.sofa.cloud.auth;

/**
 * Stand-in for the cloud signing library's credentials: an access key and its secret.
 */
public interface Credentials {

    String getAccessKey();

    String getSecretKey();
}
