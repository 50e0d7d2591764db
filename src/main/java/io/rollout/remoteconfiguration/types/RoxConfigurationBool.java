/*
 * Boolean remote configuration tagged Type.BOOL; the one-argument constructor keeps the default
 * freeze, which a dispatcher may change.
 */
package io.rollout.remoteconfiguration.types;

import io.rollout.client.Freeze;
import io.rollout.remoteconfiguration.RemoteConfiguration;

public class RoxConfigurationBool extends RemoteConfiguration<Boolean> {

    public RoxConfigurationBool(Boolean defaultValue) {
        super(defaultValue, Type.BOOL);
    }

    public RoxConfigurationBool(Boolean defaultValue, Freeze freeze) {
        super(defaultValue, Type.BOOL, freeze);
    }
}
