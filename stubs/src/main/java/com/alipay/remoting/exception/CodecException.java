/* Stand-in for the outside bolt remoting library (not served by any registry): failure to encode or decode a request or response. */
package com.alipay.remoting.exception;

public class CodecException extends RemotingException {

    private static final long serialVersionUID = 1L;

    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
