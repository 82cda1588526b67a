/* Stand-in for the outside ambush traffic recorder (not served by any registry): the code of one call, which the recorder runs. */
package com.alipay.ambush.chain.api;

public interface CodeWrapper {

    /**
     * The recorder may replace the call's arguments (e.g. with recorded ones) before it runs.
     */
    void setMethodArguments(Object[] arguments);

    Object call() throws Exception;
}
