/*
 * Supplies the Android flag factory: each create method wraps the given value, plus the allowed
 * options for the variant, integer and double kinds, in the matching Rox flag type.
 */
package io.rollout.android.client;

import io.rollout.client.EntitiesProvider;
import io.rollout.flags.RoxDouble;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;

public class AndroidEntities implements EntitiesProvider {
    @Override
    public RoxFlag createFlag(boolean value) {
        return new RoxFlag(value);
    }

    @Override
    public RoxString createVariant(String value, String[] options) {
        return new RoxString(value, options);
    }

    @Override
    public RoxInt createInt(int value, int[] options) {
        return new RoxInt(value, options);
    }

    @Override
    public RoxDouble createDouble(double value, double[] options) {
        return new RoxDouble(value, options);
    }
}
