/*
 * Double remote configuration tagged Type.DOUBLE; the one-argument constructor keeps the default
 * freeze, which a dispatcher may change.
 */
package io.rollout.remoteconfiguration.types;

import io.rollout.client.Freeze;
import io.rollout.remoteconfiguration.RemoteConfiguration;

public class RoxConfigurationDouble extends RemoteConfiguration<Double> {

    public RoxConfigurationDouble(Double defaultValue) {
        super(defaultValue, Type.DOUBLE);
    }

    public RoxConfigurationDouble(Double defaultValue, Freeze freeze) {
        super(defaultValue, Type.DOUBLE, freeze);
    }
}
