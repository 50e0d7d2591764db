package io.rollout.flags;

import io.rollout.context.Context;

/**
 * A flag whose value is a double
 */
public interface DoubleFeatureFlag extends FeatureFlagCommon {
    /**
     * Reads the flag without a caller context.
     */
    double getValue();

    double getValue(Context context);
}
