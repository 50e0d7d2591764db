/*
 * String remote configuration tagged Type.STRING; the one-argument constructor keeps the default
 * freeze, which a dispatcher may change.
 */
package io.rollout.remoteconfiguration.types;

import io.rollout.client.Freeze;
import io.rollout.remoteconfiguration.RemoteConfiguration;

public class RoxConfigurationString extends RemoteConfiguration<String> {

    public RoxConfigurationString(String defaultValue) {
        super(defaultValue, Type.STRING);
    }

    public RoxConfigurationString(String defaultValue, Freeze freeze) {
        super(defaultValue, Type.STRING, freeze);
    }
}
