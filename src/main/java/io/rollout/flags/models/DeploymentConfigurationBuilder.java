/*
 * Collects a condition string through a chainable setter and passes it to a new
 * DeploymentConfiguration on build; with no condition set, build passes null.
 */
package io.rollout.flags.models;

public class DeploymentConfigurationBuilder {

    private String condition;

    public DeploymentConfigurationBuilder withCondition(String condition) {
        this.condition = condition;
        return this;
    }

    public DeploymentConfiguration build() {
        return new DeploymentConfiguration(this.condition);
    }
}
