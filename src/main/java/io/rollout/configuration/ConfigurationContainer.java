package io.rollout.configuration;

/**
 * A configuration that was read from a response whose signature, where one is needed, verified.
 */
public class ConfigurationContainer {

    private final Configuration configuration;

    /**
     * Build through ConfigurationContainerFactory so the signature check is not skipped.
     */
    public ConfigurationContainer(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
