package sample;

import com.alipay.sofa.runtime.api.component.LazyActivateBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activated by the runtime once the application has started.
 */
public class SampleLazyBean implements LazyActivateBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(SampleLazyBean.class);

    @Override
    public void activate() {
        LOGGER.info("SampleLazyBean activated");
    }
}
