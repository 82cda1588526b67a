/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): coding of one class for the TR protocol. */
package com.taobao.remoting.serialize;

import java.io.IOException;

/** "protocol" is the serialize type of the call (1 hessian, 4 hessian2). */
public interface CustomSerialization<T> {

    byte[] serialize(byte protocol, T obj) throws IOException;

    /** Reads the object from bytes, starting at idx. */
    T deserialize(byte protocol, byte[] bytes, int idx) throws IOException;
}
