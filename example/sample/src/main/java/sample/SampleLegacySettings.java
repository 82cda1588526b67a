package sample;

import com.alipay.sofa.service.api.annotation.drm.DAttribute;
import com.alipay.sofa.service.api.annotation.drm.DFunction;
import com.alipay.sofa.service.api.annotation.drm.DResource;
import com.alipay.sofa.service.api.annotation.drm.FunctionType;
import com.alipay.sofa.service.api.drm.DRMClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A setting of the old dynamic resource API, registered at init: the MBean
 * "Alipay.sample:name=sample.legacySettings,version=1.0" with the attribute "maxRetries" (JMX on
 * drm_rmi_port), and the data id "Alipay.sample:name=sample.legacySettings.maxRetries,version=1.0@DRM".
 * A new value, from JMX, the data server or TR, reaches the bean through its update method.
 */
@DResource(id = "sample.legacySettings", domain = "Alipay.sample",
           description = "The sample application's retry settings")
public class SampleLegacySettings {

    private static final Logger LOGGER     = LogManager.getLogger(SampleLegacySettings.class);

    private int                 maxRetries = 3;

    public void init() {
        DRMClient.getInstance().register(this);
        LOGGER.info("Legacy settings registered: maxRetries=" + maxRetries);
    }

    @DAttribute(description = "How often a call is tried again")
    public int getMaxRetries() {
        return maxRetries;
    }

    @DAttribute
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @DFunction(type = FunctionType.update)
    public void update(String attribute, Object value) {
        LOGGER.info("Update of " + attribute + " to " + value);
        if ("maxRetries".equals(attribute)) {
            maxRetries = (Integer) value;
        }
    }
}
