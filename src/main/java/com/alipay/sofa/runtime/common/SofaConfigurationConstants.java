/*
 * Collects configuration key names and a few default numbers that switch runtime features on or
 * off. They cover the health check port, rounds and skips, bean definition overriding,
 * configuration and placeholder processors, system info digest, Spring profiles and major version,
 * local-first lookup, metrics, parallel module start, the async wait whitelist and logger
 * replacement. Every member is an interface field, so each is implicitly public, static and final
 * and is read without an instance. Keys are lowercase underscore strings, while the two health
 * check round defaults are plain ints.
 */
package com.alipay.sofa.runtime.common;

/**
 * SofaConfigurationConstants 主要是控制 Runtime 一些功能的梯子。
 */
public interface SofaConfigurationConstants {

    /**
     * sofa runtime health check port
     */
    String SOFA_HEALTH_CHECK_PORT                               = "sofa_runtime_health_check_port";

    // component health check
    int    DEFAULT_COMPONENT_HEALTH_CHECK_ROUND                 = 20;
    /**
     * The default maximum, 30, sits above the default round count, 20; the two keys below are
     * named to pair with these defaults.
     */
    int    DEFAULT_COMPONENT_HEALTH_CHECK_MAX_ROUND             = 30;

    String SOFA_RUNTIME_COMPONENT_HEALTH_CHECK_ROUND            = "sofa_runtime_component_health_check_round";
    String SOFA_RUNTIME_COMPONENT_HEALTH_CHECK_MAX_ROUND        = "sofa_runtime_component_health_check_max_round";

    /**
     * Skip spring context / callback / pipeline / all health check.
     */
    String SOFA_RUNTIME_SKIP_APPLICATION_CONTEXT_HEALTH_CHECK  = "sofa_runtime_skip_application_context_health_check";
    /**
     * Each skip key names one kind of check; the all-checks key sits beside them as a separate
     * switch.
     */
    String SOFA_RUNTIME_SKIP_CALLBACK_HEALTH_CHECK             = "sofa_runtime_skip_callback_health_check";
    String SOFA_RUNTIME_SKIP_PIPELINE_HEALTH_CHECK             = "sofa_runtime_skip_pipeline_health_check";
    String SOFA_RUNTIME_SKIP_ALL_HEALTH_CHECK                  = "sofa_runtime_skip_all_health_check";
    String SOFA_RUNTIME_SKIP_SOFA_COMPONENT_HEALTH_CHECK       = "sofa_runtime_skip_sofa_component_health_check";
    /**
     * Unlike its neighbours this is not a skip switch; its name marks a strict mode for component
     * checks.
     */
    String SOFA_RUNTIME_STRICT_COMPONENT_HEALTH_CHECK          = "sofa_runtime_strict_component_health_check";

    String SOFA_RUNTIME_SKIP_JVM_REFERENCE_HEALTH_CHECK        = "sofa_runtime_skip_jvm_reference_health_check";

    /**
     * Allow bean definition overriding.
     */
    String ALLOW_BEAN_DEFINITION_OVERRIDING                     = "allow_bean_definition_overriding";

    String SOFA_RUNTIME_APP_CONFIGURATION_PROCESSORS           = "sofa_runtime_app_configuration_processors";

    /**
     * Application placeholder processor.
     */
    String SOFA_RUNTIME_APP_PLACEHOLDER_PROCESSOR              = "sofa_runtime_app_placeholder_processor";

    /**
     * digest
     */
    String SOFA_RUNTIME_ENABLE_SYSTEM_INFO_DIGEST               = "sofa_runtime_enable_system_info_digest";

    /**
     * Unprefixed key beside the sofa_runtime_ prefixed digest switch above; the cycle time keys
     * below follow the same paired pattern.
     */
    String ENABLE_SYSTEM_INFO_DIGEST                            = "enable_system_info_digest";
    String SOFA_RUNTIME_SYSTEM_INFO_DIGEST_CYCLE_TIME           = "sofa_runtime_system_info_digest_cycle_time";

    String SYSTEM_INFO_DIGEST_CYCLE_TIME                        = "system_info_digest_cycle_time";

    /**
     * spring util
     */
    String SOFA_ACTIVE_PROFILES_PROPERTY_NAME                   = "sofa_runtime_profiles_active";
    String SOFA_RUNTIME_SPRING_MAJOR_VERSION                    = "sofa_runtime_spring_major_version";

    String SOFA_RUNTIME_DISABLE_LOCAL_FIRST                     = "sofa_runtime_disable_local_first";

    /**
     * SOFARuntime general switches.
     */
    String SOFA_DISABLE_METRICS_COLLECT                         = "sofa_disable_metrics_collect";
    String SOFA_DISABLE_HEALTHCHECK_METRICS_COLLECT             = "sofa_disable_healthecheck_metrics_collect";
    // Use multi-threads to start modules.
    String SOFA_MODULE_START_UP_PARALLEL                        = "sofa_module_start_up_parallel";
    // Async modules the framework skips waiting for
    String SOFA_ASYNC_WAIT_SKIP_WHITELIST                       = "sofa_async_wait_skip_whitelist";
    // Disable ehcache logger replacement
    String SOFA_DISABLE_EHCACHE_REPLACE                         = "sofa_disable_ehcache_replace";

}
