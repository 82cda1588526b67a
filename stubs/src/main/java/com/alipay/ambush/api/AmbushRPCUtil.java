/* Stand-in for the outside ambush traffic recorder (not served by any registry): records nothing here (no recording is switched on); the calls run as given. */
package com.alipay.ambush.api;

import com.alipay.ambush.chain.api.CodeWrapper;

import java.lang.reflect.Method;

public class AmbushRPCUtil {

    /**
     * Runs a client call.
     */
    public static Object dataCollectAndInvoke(CodeWrapper codeWrapper, Method method, Object[] args,
                                              String invokeType, boolean isServer, String uniqueId)
                                                                                                  throws Exception {
        return codeWrapper.call();
    }

    /**
     * Runs a provider's call.
     */
    public static Object invokeServer(CodeWrapper codeWrapper, Method method, Object[] args, String invokeType,
                                      String uniqueId) throws Exception {
        return codeWrapper.call();
    }

    /**
     * Would record a call's arguments (before) or its result (after).
     */
    public static void processDataCollect(Method method, Object[] args, String invokeType, Object result,
                                          boolean before, boolean isServer) {
    }
}
