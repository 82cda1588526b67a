/*
 * Provider side of the hello service: every method computes its answer from its arguments alone,
 * except notify, which stores the notice that lastNotice returns.
 */
package sample.rpc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The provider of the sample service.
 */
public class HelloServiceImpl implements HelloService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelloServiceImpl.class);

    /**
     * volatile, because notify and lastNotice may run on different threads and the caller polls
     * for the stored value.
     */
    private volatile String     lastNotice;

    @Override
    public String sayHello(String name, int times) {
        StringBuilder hello = new StringBuilder();
        for (int i = 0; i < times; i++) {
            // Repeats are separated by one space: sayHello("tr", 2) gives "Hello, tr! Hello, tr!";
            // times of 0 or less gives an empty string.
            hello.append(i == 0 ? "" : " ").append("Hello, ").append(name).append('!');
        }
        return hello.toString();
    }

    @Override
    public int add(int a, int b) {
        return a + b;
    }

    @Override
    public String echo(String text) {
        return text.toUpperCase();
    }

    @Override
    public void notify(String notice) {
        LOGGER.info("Notice received: {}", notice);
        lastNotice = notice;
    }

    @Override
    public String lastNotice() {
        return lastNotice;
    }

    @Override
    public Person greet(Person person) {
        return new Person(person.getName().toUpperCase(), person.getAge() + 1);
    }

    @Override
    public String fail(String reason) throws HelloException {
        throw new HelloException("Failed on purpose: " + reason);
    }

    @Override
    public String slow(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it; the reply still reports the
            // requested millis, not the time actually slept.
            Thread.currentThread().interrupt();
        }
        return "Slept " + millis + " ms";
    }
}
