package io.rollout.flags;

/**
 * Represents a flag whose value can be overridden
 */
public interface Overridable {
    /**
     * Receives the shared overrides store; null turns overrides off for that flag.
     */
    void setOverrides(FlagOverrides overridesManager);
}
