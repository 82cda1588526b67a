/* Stand-in for the outside bolt remoting library (not served by any registry): failure of a remote call (connect, send, server error, closed connection). */
package com.alipay.remoting.exception;

public class RemotingException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemotingException(String message) {
        super(message);
    }

    public RemotingException(String message, Throwable cause) {
        super(message, cause);
    }
}
