/* Stand-in for the outside bolt remoting library (not served by any registry): a handler for one request class. */
package com.alipay.remoting.rpc.protocol;

import java.util.concurrent.Executor;

/**
 * Extend {@link SyncUserProcessor} or {@link AsyncUserProcessor}. The transport picks the processor
 * whose interest() equals the class name of the request object.
 */
public interface UserProcessor<T> {

    /** Class name of the requests this processor handles. */
    String interest();

    /** Where requests are handled; null means a shared pool of the transport. */
    Executor getExecutor();
}
