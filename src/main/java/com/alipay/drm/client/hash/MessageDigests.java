package com.alipay.drm.client.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A new digest for each call, so callers on several threads don't share one.
 */
public class MessageDigests {

    public static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
