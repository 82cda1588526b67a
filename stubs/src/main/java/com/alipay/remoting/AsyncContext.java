/* Stand-in for the outside bolt remoting library (not served by any registry): the answer handle of an AsyncUserProcessor. */
package com.alipay.remoting;

/**
 * Lets an asynchronous processor answer its request later, from any thread. Only the first answer
 * is sent; for a one-way request nothing is sent.
 */
public interface AsyncContext {

    void sendResponse(Object responseObject);
}
