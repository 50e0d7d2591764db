/*
 * Holds Android-specific SDK settings on top of the shared OptionsBase ones: verbosity, freeze
 * mode, platform and version strings, and a proxy. The Builder collects values through chained
 * with-calls, and build passes them to the protected constructor. That constructor also installs
 * the process-wide logger as a side effect, so every build replaces the logger that Logging hands
 * out.
 */
package io.rollout.android.client;

import io.rollout.android.AndroidLogger;
import io.rollout.client.ConfigurationFetchedHandler;
import io.rollout.client.ImpressionHandler;
import io.rollout.client.OptionsBase;
import io.rollout.client.ProxyConfig;
import io.rollout.client.SelfManagedOptions;
import io.rollout.flags.Freeze;
import io.rollout.logging.Logger;
import io.rollout.logging.Logging;
import io.rollout.properties.DynamicPropertyRule;

public class RoxOptions extends OptionsBase {

    private final String platform;
    private VerboseLevel verboseLevel;
    private String version;
    private Freeze freeze;

    protected RoxOptions(VerboseLevel verboseLevel,
                       ConfigurationFetchedHandler configurationFetchedHandler,
                       Logger logger,
                       Freeze freeze,
                       ImpressionHandler impressionHandler,
                       String platform,
                       String version,
                       SelfManagedOptions selfManagedOptions,
                       DynamicPropertyRule dynamicPropertyRule,
                       String hosting,
                       ProxyConfig proxyConfig) {
        super(configurationFetchedHandler, impressionHandler, null, selfManagedOptions, dynamicPropertyRule, hosting);
        // The proxy is not part of the base constructor, so it is applied through the setter once
        // that constructor has run.
        this.setProxyConfig(proxyConfig);
        this.freeze = freeze;
        this.verboseLevel = verboseLevel;
        // A caller-supplied logger wins. Otherwise an Android logger using the chosen verbosity is
        // installed, so verboseLevel only shapes the default logger built here.
        if (logger != null) Logging.setLogger(logger);
        else Logging.setLogger(new AndroidLogger(verboseLevel));
        this.platform = platform;
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public Freeze getFreeze() {
        return freeze;
    }

    protected VerboseLevel getVerboseLevel() {
        return verboseLevel;
    }

    public String getPlatform() {
        return platform;
    }

    public enum VerboseLevel {
        /**
         * Silent is the builder default. Debug reaches the Android logger only when no custom
         * logger is supplied.
         */
        VERBOSE_LEVEL_SILENT, VERBOSE_LEVEL_DEBUG
    }

    /**
     * Starts silent with no freeze, and platform, version and the other unset values stay null
     * until set. Logger, hosting, configuration handler and self-managed options are stored in
     * fields inherited from the base builder.
     */
    public static class Builder extends OptionsBase.Builder {

        private VerboseLevel verboseLevel = VerboseLevel.VERBOSE_LEVEL_SILENT;
        private Freeze freeze = null;
        private String platform;
        private String version;
        private ImpressionHandler impressionHandler;
        private DynamicPropertyRule dynamicPropertyRule;
        private ProxyConfig proxyConfig;

        public Builder() {
            super();
        }

        public Builder withVerboseLevel(VerboseLevel verboseLevel) {
            this.verboseLevel = verboseLevel;
            return this;
        }

        public Builder withProxy(ProxyConfig proxy) {
            this.proxyConfig = proxy;
            return this;
        }

        public Builder withConfigurationFetchedHandler(ConfigurationFetchedHandler configurationFetchedHandler) {
            this.configurationFetchedHandler = configurationFetchedHandler;
            return this;
        }

        public Builder withLogger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder withFreeze(Freeze freeze) {
            this.freeze = freeze;
            return this;
        }

        public Builder withImpressionHandler(ImpressionHandler impressionHandler) {
            this.impressionHandler = impressionHandler;
            return this;
        }

        public Builder withDynamicPropertyRule(DynamicPropertyRule dynamicPropertyRule) {
            this.dynamicPropertyRule = dynamicPropertyRule;
            return this;
        }

        public Builder withPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public Builder withHosting(String hosting) {
            this.hosting = hosting;
            return this;
        }

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder withSelfManagedOptions(SelfManagedOptions selfManagedOptions) {
            this.selfManagedOptions = selfManagedOptions;
            return this;
        }

        /**
         * Each call makes a new RoxOptions and so sets the global logger again. The builder itself
         * is left unchanged and can be built from more than once.
         */
        public RoxOptions build() {
            return new RoxOptions(verboseLevel, configurationFetchedHandler, logger, freeze,
                    impressionHandler, platform, version, selfManagedOptions, dynamicPropertyRule, hosting, proxyConfig);
        }
    }
}
