/*
 * Turns a string-to-string map into a flat byte array and back, with no header or entry count.
 * encode writes each entry as a key and then a value, each as a 4-byte big-endian length followed
 * by that many bytes from String.getBytes in the platform default charset. decode reads such pairs
 * back into a HashMap until the length read signals end of input. writeInt/readInt and the
 * int0..int3/makeInt helpers do the byte splitting and joining that both directions share.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.remoting.exception.CodecException;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SimpleMapSerializer {

    /**
     * A null or empty map yields null rather than an empty array; decode accepts null or empty
     * input and gives back an empty map, so the round trip still holds. Entries are written in the
     * map's own iteration order.
     */
    public byte[] encode(Map<String, String> map) throws CodecException {
        if (map == null || map.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // A null key and an empty key are both written as length 0, so both decode to the
                // empty string, and in one map the later of the two overwrites the earlier.
                if (Strings.isNullOrEmpty(key)) {
                    this.writeInt(os, 0);
                } else {
                    byte[] keyBytes = key.getBytes();
                    this.writeInt(os, keyBytes.length);
                    os.write(keyBytes);
                }

                // Null values likewise come back as empty strings; e.g. {"a"=null} encodes as 00
                // 00 00 01 61 00 00 00 00.
                if (Strings.isNullOrEmpty(value)) {
                    this.writeInt(os, 0);
                } else {
                    byte[] valueBytes = value.getBytes();
                    this.writeInt(os, valueBytes.length);
                    os.write(valueBytes);
                }
            }
            return os.toByteArray();
        } catch (IOException e) {
            throw new CodecException(e.getMessage(), e);
        }
    }

    public Map<String, String> decode(byte[] bytes) throws CodecException {
        Map<String, String> map = new HashMap<String, String>();
        if (bytes == null || bytes.length == 0) {
            return map;
        }
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        try {
            // The loop ends only when readInt gives -1: at end of stream each in.read() returns
            // -1, the cast turns every byte into 0xff, and makeInt joins them into 0xffffffff,
            // which is -1.
            while (true) {
                int keyLen = this.readInt(is);
                if (keyLen != -1) {
                    byte[] keyArr = new byte[keyLen];
                    is.read(keyArr);

                    // keyLen is reused here to hold the value length.
                    keyLen = this.readInt(is);
                    byte[] valArr = new byte[keyLen];
                    is.read(valArr);

                    map.put(new String(keyArr), new String(valArr));
                } else {
                    break;
                }
            }
            return map;
        } catch (IOException e) {
            throw new CodecException(e.getMessage(), e);
        }
    }

    /**
     * Writes the most significant byte first; e.g. 300 is 0x0000012C and goes out as 00 00 01 2C.
     */
    private void writeInt(OutputStream out, int i) throws IOException {
        out.write(int3(i));
        out.write(int2(i));
        out.write(int1(i));
        out.write(int0(i));
    }

    private int readInt(InputStream in) throws IOException {
        byte b3 = (byte) in.read();
        byte b2 = (byte) in.read();
        byte b1 = (byte) in.read();
        byte b0 = (byte) in.read();
        return makeInt(b3, b2, b1, b0);
    }

    private byte int3(int x) {
        return (byte) (x >> 24);
    }

    private byte int2(int x) {
        return (byte) (x >> 16);
    }

    private byte int1(int x) {
        return (byte) (x >> 8);
    }

    private byte int0(int x) {
        return (byte) (x >> 0);
    }

    /**
     * Masking each byte with 0xff stops sign extension; without it a byte 0x80 would widen to
     * 0xffffff80 and overwrite the higher bytes in the OR.
     */
    private int makeInt(byte b3, byte b2, byte b1, byte b0) {
        return (((b3) & 0xff) << 24) | (((b2) & 0xff) << 16) |
            (((b1) & 0xff) << 8) | (((b0) & 0xff) << 0);
    }
}
