/*
 * Turns the sample_healthy setting, read from the application's config into the annotated field,
 * into a health result reported under a fixed id.
 */
package sample;

import com.alipay.sofa.runtime.api.annotation.AppConfig;
import com.alipay.sofa.runtime.api.healthcheck.HealthCheckCallback;
import com.alipay.sofa.runtime.api.healthcheck.Result;

/**
 * Reports the application unhealthy when its config says sample_healthy=false.
 */
public class SampleHealthCallback implements HealthCheckCallback {

    @AppConfig("sample_healthy")
    private String healthy;

    @Override
    public Result isHealthy() {
        // Only the exact text "false" fails; a missing value (null) or any other text, such as
        // "FALSE" or "no", counts as healthy.
        return "false".equals(healthy) ? Result.unhealthy("sample_healthy is false") : Result
            .healthy();
    }

    @Override
    public String getId() {
        return "sampleHealthCallback";
    }
}
