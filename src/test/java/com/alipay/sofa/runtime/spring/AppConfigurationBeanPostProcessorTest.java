/*
 * Runs the AppConfiguration bean post-processor over small beans before initialization, using a
 * configuration that holds only greeting=hi. A field marked @AppConfig with no key receives the
 * whole configuration object, and one with a key receives that key's value. A keyed field of a
 * type other than String makes the processor throw.
 */
package com.alipay.sofa.runtime.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alipay.sofa.runtime.api.annotation.AppConfig;
import com.alipay.sofa.runtime.api.component.AppConfiguration;

import java.util.Collections;

import launcher.PropertiesAppConfiguration;

import org.junit.Test;

public class AppConfigurationBeanPostProcessorTest {

    static class Configured {
        @AppConfig
        AppConfiguration whole;

        @AppConfig("greeting")
        String           greeting;
    }

    /**
     * The keyed field is declared as Integer, so the value hi can't be assigned and the processor
     * must refuse it.
     */
    static class Mistyped {
        @AppConfig("greeting")
        Integer greeting;
    }

    private final AppConfiguration            config    = new PropertiesAppConfiguration(
                                                            Collections.singletonMap("greeting",
                                                                "hi"));

    private final AppConfigurationBeanPostProcessor processor = new AppConfigurationBeanPostProcessor(
                                                                  config);

    @Test
    public void injectsTheWholeConfigOrOneValue() {
        // The returned bean is cast back to Configured. Its whole-configuration field must hold
        // the very instance passed to the processor, as assertSame checks, and its keyed field the
        // string hi.
        Configured bean = (Configured) processor.postProcessBeforeInitialization(new Configured(),
            "configured");
        assertSame(config, bean.whole);
        assertEquals("hi", bean.greeting);
    }

    @Test(expected = RuntimeException.class)
    public void refusesAValueFieldThatIsNoString() {
        processor.postProcessBeforeInitialization(new Mistyped(), "mistyped");
    }
}
