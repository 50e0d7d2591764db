/*
 * Registers remote variables by name and announces each one through the shared publish-subscribe
 * hub.
 */
package io.rollout.remoteconfiguration;

import io.rollout.events.Pubsub;

import java.util.HashMap;

public class RoxRemoteConfigurationRepository {
  public static String remoteVariableAddedEvent = "io.rollout.remoteVariables.remoteVariableAddedEvent";

  private HashMap<String, RoxRemoteConfiguration> remoteVariables = new HashMap<>();

  public void addRemoteVariable(RoxRemoteConfiguration variable, String name) {
    // A name already set on the variable wins over the argument. The event is published after the
    // put, so subscribers can already find the variable by name.
    if (variable.getName() == null) {
      variable.setName(name);
    }
    this.remoteVariables.put(variable.getName(), variable);

    Pubsub.getInstance().publish(remoteVariableAddedEvent, variable);
  }

  public RoxRemoteConfiguration getRemoteVariableByName(String name) {
    return this.remoteVariables.get(name);
  }

  public HashMap<String, RoxRemoteConfiguration> getAllRemoteVariables() {
    return this.remoteVariables;
  }
}
