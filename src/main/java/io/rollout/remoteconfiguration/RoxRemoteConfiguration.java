/*
 * Holds a typed remote configuration value with its default, and freezes on the first read so
 * later updates cannot change a value already handed out. setValue is ignored while frozen.
 * unfreeze lifts that, and resetToDefault restores the default regardless of the flag.
 */
package io.rollout.remoteconfiguration;

public class RoxRemoteConfiguration<V> {
  private String name;
  private RoxRemoteConfiguration.Type type;
  private V value;
  private V defaultValue;

  public enum Type {
    STRING("string", "String"),
    BOOL("bool", "Boolean"),
    INT("int", "Number"),
    DOUBLE("double", "Number");

    private final String stringValue;
    private final String externalType;

    Type(String stringValue, String externalType) {
      this.stringValue = stringValue;
      this.externalType = externalType;
    }

    @Override
    public String toString() {
      return stringValue;
    }

    public String getExternalType() {
      return externalType;
    }
  }

  /**
   * Set by the first getValue; cleared only by unfreeze or the constructor.
   */
  private boolean frozen = false;

  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }

  public Type getType() {
    return type;
  }

  public String getExternalType() {
    return type.getExternalType();
  }

  public V getValue() {
    if (frozen == false) {
      frozen = true;
    }
    return value;
  }

  public V getDefaultValue() {
    return defaultValue;
  }

  /**
   * Dropped silently once frozen: after a read, setValue(5) leaves the earlier value in place.
   */
  public void setValue(V value) {
    if (!frozen) {
      this.value = value;
    }
  }

  protected RoxRemoteConfiguration(V defaultValue, RoxRemoteConfiguration.Type type) {
    this.frozen = false;
    this.defaultValue = defaultValue;
    this.value = defaultValue;
    this.type = type;
  }

  public void resetToDefault() {
    this.value = this.defaultValue;
  }

  public void unfreeze() {
    this.frozen = false;
  }
}
