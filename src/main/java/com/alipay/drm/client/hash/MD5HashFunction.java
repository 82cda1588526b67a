/*
 * Turns any key into an int by taking the MD5 digest of the UTF-8 bytes of its toString() and
 * keeping the first four digest bytes.
 */
package com.alipay.drm.client.hash;

import java.nio.charset.Charset;

/**
 * @Description: MD5HashFunction 实现
 */
public class MD5HashFunction implements HashFunction {
    /**
     * 采用UTF-8编码字符集
     */
    private final static Charset UTF8 = Charset.forName("UTF-8");

    /**
     * {@inheritDoc}
     */
    @Override
    public int hash(Object key) {
        final byte[] digest = MessageDigests.md5().digest(key.toString().getBytes(UTF8));
        int h0 = digest[0] & 0xFF;
        int h1 = (digest[1] & 0xFF) << 8;
        int h2 = (digest[2] & 0xFF) << 16;
        // The 0xFF masks stop sign extension, and the shifts place byte 0 lowest, so bytes 01 02
        // 03 04 give 0x04030201; a byte 3 of 0x80 or more makes the result negative.
        int h3 = (digest[3] & 0xFF) << 24;
        return h0 + h1 + h2 + h3;
    }
}
