/*
 * Integer remote configuration tagged Type.INT; the one-argument constructor keeps the default
 * freeze, which a dispatcher may change.
 */
package io.rollout.remoteconfiguration.types;

import io.rollout.client.Freeze;
import io.rollout.remoteconfiguration.RemoteConfiguration;

public class RoxConfigurationInt extends RemoteConfiguration<Integer> {

    public RoxConfigurationInt(Integer defaultValue) {
        super(defaultValue, Type.INT);
    }

    public RoxConfigurationInt(Integer defaultValue, Freeze freeze) {
        super(defaultValue, Type.INT, freeze);
    }
}
