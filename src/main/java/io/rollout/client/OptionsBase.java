/*
 * Carries the handlers, self-managed options and dynamic property rule, all fixed at construction,
 * plus a proxy that stays settable. Core reads the fetched handler and the rule once during setup
 * and the impression handler on every impression. Building an instance has one side effect: a
 * non-null logger replaces the process-wide one.
 */
package io.rollout.client;

import io.rollout.logging.Logger;
import io.rollout.logging.Logging;
import io.rollout.properties.DynamicPropertyRule;

/**
 * The options every platform shares.
 */
public class OptionsBase {

    private final ConfigurationFetchedHandler configurationFetchedHandler;
    private final ImpressionHandler impressionHandler;
    private final SelfManagedOptions selfManagedOptions;
    private final DynamicPropertyRule dynamicPropertyRule;
    /**
     * Not set by the constructor; null until setProxyConfig is called.
     */
    private ProxyConfig proxyConfig;

    /**
     * A null logger keeps the one already set. The hosting name is accepted and not used.
     */
    public OptionsBase(ConfigurationFetchedHandler configurationFetchedHandler, ImpressionHandler impressionHandler,
                       Logger logger, SelfManagedOptions selfManagedOptions,
                       DynamicPropertyRule dynamicPropertyRule, String hosting) {
        this.configurationFetchedHandler = configurationFetchedHandler;
        this.impressionHandler = impressionHandler;
        this.selfManagedOptions = selfManagedOptions;
        this.dynamicPropertyRule = dynamicPropertyRule;
        // Replaced for the whole process at construction, even if these options are never passed
        // to setup.
        if (logger != null) Logging.setLogger(logger);
    }

    public ConfigurationFetchedHandler getConfigurationFetchedHandler() {
        return configurationFetchedHandler;
    }

    public ImpressionHandler getImpressionHandler() {
        return impressionHandler;
    }

    public SelfManagedOptions getSelfManagedOptions() {
        return selfManagedOptions;
    }

    public DynamicPropertyRule getDynamicPropertyRule() {
        return dynamicPropertyRule;
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    /**
     * Has fields only: no setters and no build method of its own.
     */
    public static class Builder {
        protected ConfigurationFetchedHandler configurationFetchedHandler;
        protected Logger logger;
        protected SelfManagedOptions selfManagedOptions;
        protected String hosting;
    }
}
