package sample;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.AfterUpdate;
import com.alipay.drm.client.api.annotation.BeforeUpdate;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.DependencyLevel;
import com.alipay.sofa.runtime.spi.spring.ApplicationNameAware;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The application's dynamic settings: registered as a dynamic resource at init, they take their
 * first values from the data server and every later value it pushes. Data ids:
 * "Alipay.sample:name=sample.dynamicConfig.greeting,version=3.0@DRM" and
 * "Alipay.sample:name=sample.dynamicConfig.timeoutMillis,version=3.0@DRM".
 */
@DResource(id = "sample.dynamicConfig", description = "The sample application's dynamic settings")
public class SampleDynamicConfig implements ApplicationNameAware {

    private static final Logger LOGGER        = LogManager.getLogger(SampleDynamicConfig.class);

    /** Level 100: applied at once at start; a failed first load is only logged. */
    @DAttribute(description = "The greeting", dependency = DependencyLevel.WEAK)
    private String              greeting      = "Hello";

    /** The default level (drm_default_dependency, 100 unless set): at 200 a failed first load fails the start. */
    @DAttribute(description = "A timeout in milliseconds")
    private int                 timeoutMillis = 1000;

    private String              appName;

    public void init() {
        DRMClient.getInstance().register(this, appName);
        LOGGER.info("Dynamic settings registered: greeting=" + greeting + ", timeoutMillis="
                    + timeoutMillis);
        LOGGER.info("Data server health: " + DRMClient.getHealthIndicator().health());
        LOGGER.info("Greeting on the data server: "
                    + DRMClient.getInstance().pullDrmValue(
                        "Alipay." + appName + ":name=sample.dynamicConfig.greeting,version=3.0@DRM"));
    }

    @BeforeUpdate
    public void beforeUpdate(String attribute, Object value) {
        LOGGER.info("Before update of " + attribute + " to " + value);
    }

    @AfterUpdate
    public void afterUpdate(String attribute, Object value) {
        LOGGER.info("After update of " + attribute + " to " + value);
        LOGGER.debug("Settings now: greeting=" + greeting + ", timeoutMillis=" + timeoutMillis);
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        LOGGER.info("Set greeting: " + greeting);
        this.greeting = greeting;
    }

    public int getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        LOGGER.info("Set timeoutMillis: " + timeoutMillis);
        this.timeoutMillis = timeoutMillis;
    }
}
