/* Stand-in for the outside cloud auth signing library (not served by any registry): credentials. */
package com.alipay.sofa.cloud.auth;

/**
 * An access key and its secret.
 */
public interface Credentials {

    String getSecretKey();
}
