/*
 * Collects remote variable models keyed by name. A later model with the same name replaces the
 * earlier one, in batch and single adds alike, and the returned map is the live store.
 */
package io.rollout.remoteconfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class RoxRemoteConfigurationClientData {
  private HashMap<String, RoxRemoteConfigurationModel> models = new HashMap<>();

  public void setRemoteVariableModels(ArrayList<RoxRemoteConfigurationModel> models) {
    for (RoxRemoteConfigurationModel model : models) {
      this.models.put(model.getName(), model);
    }
  }

  public void addRemoteVariableModel(RoxRemoteConfigurationModel model) {
    this.models.put(model.getName(), model);
  }

  public HashMap<String, RoxRemoteConfigurationModel> availableRemoteVariableModels() {
    return this.models;
  }
}
