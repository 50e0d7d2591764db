/*
 * Value object for an experiment's name, enabled state and identifier.
 */
package io.rollout.models;

public class Experiment {

  private final String name;
  private final boolean enabled;
  private String identifier;

  public Experiment(String name, boolean enabled, String identifier) {
    this.name = name;
    this.enabled = enabled;
    this.identifier = identifier;
  }

  public String getName() {
    return this.name;
  }

  public boolean isEnabled() {
    return this.enabled;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  @Override
  public String toString() {
    // Prefixes Object's default text, class name and hash code, so a result looks like
    // "io.rollout.models.Experiment@1b6d3586 - checkout (enabled)".
    return String.format("%s - %s (%s)", super.toString(), this.name, this.enabled ? "enabled" : "disabled");
  }

}
