/* Stand-in for the outside bolt remoting library (not served by any registry): a server that answers requests with registered user processors. */
package com.alipay.remoting;

import com.alipay.remoting.rpc.protocol.UserProcessor;

public interface RemotingServer {

    /** Binds to ip (null or empty: all addresses) and starts accepting; IllegalStateException on failure. */
    void start(String ip);

    void stop();

    void registerUserProcessor(UserProcessor<?> processor);
}
