package io.rollout.models;

/**
 * A target group of the configuration and whether this device is in it.
 */
public class TargetGroup {

    private final String name;
    private final boolean enabled;

    /**
     * enabled tells whether this device is in the group.
     */
    public TargetGroup(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
