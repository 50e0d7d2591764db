/*
 * Each method returns a flag holding the given default and allowed values; DynamicAPI then names
 * it and registers it.
 */
package io.rollout.client;

import io.rollout.flags.RoxDouble;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;

/**
 * Creates the platform's flags for the dynamic API.
 */
public interface EntitiesProvider {
    RoxFlag createFlag(boolean value);

    RoxString createVariant(String value, String[] options);

    RoxInt createInt(int value, int[] options);

    RoxDouble createDouble(double value, double[] options);
}
