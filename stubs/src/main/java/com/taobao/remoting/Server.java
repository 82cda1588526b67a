/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): a TR server. */
package com.taobao.remoting;

public interface Server {

    /** Binds and starts accepting; IllegalStateException when the port cannot be bound. */
    void start();

    void stop();

    void registerProcessor(RequestProcessor<?> processor);
}
