package io.rollout.flags.models;

/**
 * FeatureFlagModel is a class containing information about a feature flag.
 */
public class FeatureFlagModel {

    /**
     * Both fields are set only by the constructor and never change.
     */
    private String name;
    private boolean value;

    public FeatureFlagModel(final String name, boolean value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public boolean getValue() {
        return value;
    }
}
