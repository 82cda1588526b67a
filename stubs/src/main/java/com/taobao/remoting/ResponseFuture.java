/* Stand-in for the outside TR (taobao remoting) library (not served by any registry): marker of an asynchronous result that is not there yet. */
package com.taobao.remoting;

public interface ResponseFuture {

    /** Returned in place of a result that has not arrived. */
    Object ASYN_NOT_DONE = new Object() {
        @Override
        public String toString() {
            return "ASYN_NOT_DONE";
        }
    };
}
