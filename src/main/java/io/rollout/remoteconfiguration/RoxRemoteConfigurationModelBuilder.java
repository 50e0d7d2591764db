/*
 * Assembles a remote configuration model from a name, type and condition, either set one by one or
 * read from JSON; build passes any unset field as null.
 */
package io.rollout.remoteconfiguration;

import org.json.JSONObject;

public class RoxRemoteConfigurationModelBuilder {
  private String name;
  private RoxRemoteConfiguration.Type type;
  private String condition;

  public RoxRemoteConfigurationModelBuilder withJsonObject(JSONObject jsonObject) {
    this.name = jsonObject.getString("name");
    // JSON type names are uppercased first, so "bool" becomes BOOL; a missing key or an unknown
    // type throws.
    this.type = RoxRemoteConfiguration.Type.valueOf(jsonObject.getString("type").toUpperCase());
    this.condition = jsonObject.getString("conditions");
    return this;
  }

  public RoxRemoteConfigurationModelBuilder withName(String name) {
    this.name = name;
    return this;
  }

  public RoxRemoteConfigurationModelBuilder withType(String type) {
    // No uppercasing here, so the text must match a constant exactly, such as "INT".
    this.type = RoxRemoteConfiguration.Type.valueOf(type);
    return this;
  }

  public RoxRemoteConfigurationModelBuilder withCondition(String condition) {
    this.condition = condition;
    return this;
  }

  public RoxRemoteConfigurationModel build() {
    return new RoxRemoteConfigurationModel(this.name, this.type, this.condition);
  }
}
