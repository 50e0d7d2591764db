package io.rollout.flags.models;

/**
 * DeploymentConfiguration is a class containing information about the deployment configuration.
 */
public class DeploymentConfiguration {

    /**
     * Set only by the constructor and has no setter, so it never changes.
     */
    private String condition;

    public String getCondition() {
        return condition;
    }

    public DeploymentConfiguration(String condition){
        this.condition = condition;
    }
}
