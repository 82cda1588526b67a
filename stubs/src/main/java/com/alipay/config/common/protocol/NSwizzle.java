/* Stand-in for the outside config registry client (not served by any registry): the registry's wrapper of a datum that is not plain text. */
package com.alipay.config.common.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The datum's serialized bytes, extracted on demand.
 */
public class NSwizzle {

    private final byte[] bytes;

    public NSwizzle(byte[] bytes) {
        this.bytes = bytes;
    }

    public static NSwizzle wrap(Object data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(data);
            objectOut.close();
            return new NSwizzle(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Can not wrap " + data, e);
        }
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Object extractNoZip() throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
