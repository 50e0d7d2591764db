/*
 * Fluent builder that collects a flag name and boolean value and creates a FeatureFlagModel from
 * them; the builder can be reused, as the last values set stay in place.
 */
package io.rollout.flags.models;

public class FeatureFlagModelBuilder {

    private String name;
    private boolean value;

    public FeatureFlagModelBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public FeatureFlagModelBuilder withValue(boolean value) {
        this.value = value;
        return this;
    }

    /**
     * An unset name is passed as null and an unset value as false.
     */
    public FeatureFlagModel build() {
        return new FeatureFlagModel(this.name, this.value);
    }
}
