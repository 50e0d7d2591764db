package io.rollout.flags;

/**
 * What every feature flag has: the name it is registered under.
 */
public interface FeatureFlagCommon {
    /**
     * Null until the flag is registered and named.
     */
    String getName();
}
