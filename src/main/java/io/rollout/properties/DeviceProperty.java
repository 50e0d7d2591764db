/*
 * A built-in custom property whose name gains a "rox." prefix, so "os" reads as "rox.os", which is
 * also the key it is stored under by name.
 */
package io.rollout.properties;

public class DeviceProperty<T> extends CustomProperty {
  public DeviceProperty(String name, Type type, Object value) {
    super(name, type, value);
  }

  public DeviceProperty(String name, CustomProperty.Type type, CustomPropertyGenerator generator) {
    super(name, type, generator);
  }

  @Override
  public String getName() {
    return String.format("%s.%s", "rox", super.getName());
  }

  @Override
  public boolean isRoxProperty() {
    return true;
  }
}
