/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): a handler for one request class. */
package com.taobao.remoting;

import java.util.concurrent.Executor;

/**
 * The server picks the processor whose interest() is the request's class and runs handleRequest on
 * getExecutor() (inline when null). The answer is what the processor writes to out.
 */
public interface RequestProcessor<T> {

    void handleRequest(T appRequest, AppResponseOutput out);

    /** Called when getExecutor() rejects the request. */
    void onRejectedExecutionException(T appRequest, AppResponseOutput out);

    Executor getExecutor();

    Class<T> interest();

    /** Where a processor writes its answer; only the first write is sent. */
    interface AppResponseOutput {

        void write(Object response);
    }
}
