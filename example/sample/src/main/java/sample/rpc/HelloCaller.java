/*
 * Exercises each invocation style of the hello service once the application has started. activate
 * runs callAll, which passes every call through call so that each result or failure is logged and
 * recorded under its type. If interval is above 0, a single daemon thread repeats callAll with
 * that many seconds between the end of one round and the start of the next. The callback kinds
 * read their answers from echoCallback's queue, and the generic kind goes through the untyped
 * GenericService with a field map instead of a Person.
 */
package sample.rpc;

import com.alipay.hessian.generic.model.GenericObject;
import com.alipay.sofa.rpc.api.GenericService;
import com.alipay.sofa.rpc.api.future.SofaResponseFuture;
import com.alipay.sofa.runtime.api.component.LazyActivateBean;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Once the application has started, calls the sample service through its references, one call of
 * each kind, and logs each result; again every interval seconds when the interval is above 0.
 */
public class HelloCaller implements LazyActivateBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(HelloCaller.class);

    private HelloService        helloService;

    private HelloService        helloWithCallback;

    private GenericService      helloGeneric;

    private EchoCallback        echoCallback;

    private long                interval;

    @Override
    public void activate() {
        callAll();
        // Zero or a negative interval means one round only; scheduleWithFixedDelay would reject a
        // non-positive delay anyway.
        if (interval > 0) {
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "HelloCaller");
                // Daemon, so the repeating thread does not keep the JVM alive on its own.
                thread.setDaemon(true);
                return thread;
            });
            executor.scheduleWithFixedDelay(this::callAll, interval, interval, TimeUnit.SECONDS);
        }
    }

    /**
     * @return each call's result, or the exception it ended with, by invoke type
     */
    public Map<String, String> callAll() {
        // LinkedHashMap keeps the calls in the order they ran, in both the returned map and the
        // log.
        Map<String, String> results = new LinkedHashMap<String, String>();
        call(results, "sync", () -> helloService.sayHello("tr", 2));
        call(results, "future", () -> {
            helloService.add(2, 3);
            // The answer, 5 for add(2, 3), is fetched through SofaResponseFuture, waiting at most
            // 3000 ms.
            return SofaResponseFuture.getResponse(3000, true);
        });
        call(results, "callback", () -> {
            helloService.echo("callback");
            // The answer arrives on echoCallback's queue; poll waits up to 3 seconds and returns
            // null on timeout, which call records as "null".
            return echoCallback.getResults().poll(3, TimeUnit.SECONDS);
        });
        call(results, "oneway", () -> {
            String notice = "notice " + System.currentTimeMillis();
            helloService.notify(notice);
            // One-way calls bring back no answer, so the provider is asked for its last notice
            // every 100 ms, at most 30 times (about 3 seconds); the timestamp makes each round's
            // notice distinct.
            for (int i = 0; i < 30 && !notice.equals(helloService.lastNotice()); i++) {
                Thread.sleep(100);
            }
            // Records true if the provider holds this round's notice, false once the wait ran out.
            return "provider got it: " + notice.equals(helloService.lastNotice());
        });
        call(results, "callback, whole reference", () -> {
            // The result is taken from echoCallback's queue rather than from the return value,
            // with the same 3-second limit.
            helloWithCallback.sayHello("all", 1);
            return echoCallback.getResults().poll(3, TimeUnit.SECONDS);
        });
        call(results, "generic", () -> {
            // The Person is sent as a field map under its class name; greet on the provider makes
            // name "ALICE" and age 31 from it.
            GenericObject person = new GenericObject(Person.class.getName());
            person.putField("name", "alice");
            person.putField("age", 30);
            return helloGeneric.$genericInvoke("greet", new String[] { Person.class.getName() },
                new Object[] { person });
        });
        // fail always throws HelloException on the provider, so this entry is expected to hold an
        // exception's class name and message.
        call(results, "exception", () -> helloService.fail("asked to"));
        // The provider sleeps 1000 ms; with a shorter call timeout on the reference the entry
        // holds the timeout exception, otherwise "Slept 1000 ms".
        call(results, "timeout", () -> helloService.slow(1000));
        return results;
    }

    /**
     * Runs one call and never throws: any Throwable, Errors included, becomes "ClassName:
     * message", with an UndeclaredThrowableException from a proxy unwrapped to its cause so the
     * real exception shows; the same text is logged and stored under type.
     */
    private static void call(Map<String, String> results, String type, Callable<Object> call) {
        String result;
        try {
            result = String.valueOf(call.call());
        } catch (Throwable t) {
            Throwable cause = t instanceof UndeclaredThrowableException ? t.getCause() : t;
            result = cause.getClass().getName() + ": " + cause.getMessage();
        }
        LOGGER.info("{}: {}", type, result);
        results.put(type, result);
    }

    public void setHelloService(HelloService helloService) {
        this.helloService = helloService;
    }

    public void setHelloWithCallback(HelloService helloWithCallback) {
        this.helloWithCallback = helloWithCallback;
    }

    public void setHelloGeneric(GenericService helloGeneric) {
        this.helloGeneric = helloGeneric;
    }

    public void setEchoCallback(EchoCallback echoCallback) {
        this.echoCallback = echoCallback;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
