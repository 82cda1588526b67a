/*
 * Writes one start-up line to the application's own sample log. The runtime supplies the
 * application name and config through the two aware setters, and the bean config supplies the
 * greeting and the slow bean. init then combines them, so it must run after all four setters: it
 * dereferences appConfiguration and slowInitBean and looks up the runtime context by appName.
 */
package sample;

import com.alipay.sofa.runtime.api.aware.AppConfigurationAware;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.logs.DynamicLogName;
import com.alipay.sofa.runtime.spi.spring.ApplicationNameAware;

/**
 * Told its application's name and config by the runtime; writes to a log file of its own.
 */
public class SampleService implements AppConfigurationAware, ApplicationNameAware {

    /**
     * init passes this name to the application's runtime context to get the logger that writes
     * sample.log.
     */
    public static final DynamicLogName SAMPLE_LOG = new DynamicLogName("sample", "sample.log");

    private String                     appName;

    private AppConfiguration           appConfiguration;

    private String                     greeting;

    private SlowInitBean               slowInitBean;

    /** Left unset: the spring-bean health stage reports it. */
    private Runnable                   onGreeting;

    public void init() {
        // The context is found by application name through the framework holder, so the framework
        // must be installed and this application added before init runs; isReady() is false while
        // the slow bean's asynchronous init has not yet finished.
        SofaFrameworkHolder.sofaFramework.getSofaRuntimeContext(appName).getDynamicLogger(
            SAMPLE_LOG).info(
            greeting + " (app " + appName + ", run mode " + appConfiguration.getSysRunMode()
                    + ", slow bean ready: " + slowInitBean.isReady() + ")");
    }

    @Override
    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Override
    public void setAppConfiguration(AppConfiguration appConfiguration) {
        this.appConfiguration = appConfiguration;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public void setSlowInitBean(SlowInitBean slowInitBean) {
        this.slowInitBean = slowInitBean;
    }

}
