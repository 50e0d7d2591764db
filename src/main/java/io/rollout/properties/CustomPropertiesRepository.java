/*
 * Keeps custom properties by name and tells every subscriber after each addition. Adding a name
 * that is already present replaces the earlier property, and listeners are still notified. Callers
 * share the live map returned by getAllProperties.
 */
package io.rollout.properties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomPropertiesRepository {
  public interface Listener {
    void propertyAdded();
  }

  private HashMap<String, CustomProperty> properties = new HashMap<>();
  List<Listener> listeners = new ArrayList<>();

  public void addCustomProperty(CustomProperty property) {
    properties.put(property.getName(), property);
    for (Listener listener : listeners) {
       listener.propertyAdded();
    }
  }

  public CustomProperty getCustomPropertyByName(String name) {
    return properties.get(name);
  }

  public HashMap<String, CustomProperty> getAllProperties() {
    return properties;
  }

  public void subscribeToPropertyAdded(Listener listener) {
    listeners.add(listener);
  }
}
