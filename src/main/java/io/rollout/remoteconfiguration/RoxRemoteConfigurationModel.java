package io.rollout.remoteconfiguration;

/**
 * A remote variable of the configuration: its name, type and the condition that gives its value.
 */
public class RoxRemoteConfigurationModel {
  private String name;
  private RoxRemoteConfiguration.Type type;
  private String condition;

  /**
   * Fields are set only here and there are no setters, so a changed condition needs a new
   * instance.
   */
  public RoxRemoteConfigurationModel(String name, RoxRemoteConfiguration.Type type, String condition) {
    this.name = name;
    this.type = type;
    this.condition = condition;
  }

  public String getName() {
    return name;
  }

  public RoxRemoteConfiguration.Type getType() {
    return type;
  }

  public String getCondition() {
    return condition;
  }
}
