package sample;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bean whose init takes a while: the module runs it asynchronously.
 */
public class SlowInitBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(SlowInitBean.class);

    private volatile boolean    ready;

    public void init() throws InterruptedException {
        LOGGER.info("SlowInitBean init starts");
        Thread.sleep(2000);
        ready = true;
        LOGGER.info("SlowInitBean init done");
    }

    public boolean isReady() {
        return ready;
    }
}
