package sample.rpc;

/**
 * The sample service's business exception.
 */
public class HelloException extends Exception {

    private static final long serialVersionUID = 1L;

    public HelloException(String message) {
        super(message);
    }
}
