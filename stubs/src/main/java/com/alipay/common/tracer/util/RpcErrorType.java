/* Stand-in for the outside tracer library (not served by any registry): the kinds of failed calls. */
package com.alipay.common.tracer.util;

public enum RpcErrorType {
    TIMEOUT_ERROR, ADDRESS_ROUTE_ERROR, UNKNOWN_ERROR, BIZ_ERROR
}
