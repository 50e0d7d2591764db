package io.rollout.flags;

import io.rollout.events.Pubsub;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds registered flags by name; adding a flag publishes flagAddedEvent to listeners.
 */
public class FeatureFlagsRepository {

    public static String flagAddedEvent = "io.rollout.flags.flagAddedEvent";
    private HashMap<String, RoxVariant> flagsByName;

    public FeatureFlagsRepository(){
        this.flagsByName = new HashMap<>();
    }

    public void addFeatureFlag(RoxVariant featureFlag) {
        // A flag with an already used name replaces the earlier one; listeners are still notified.
        flagsByName.put(featureFlag.getName(), featureFlag);
        Pubsub.getInstance().publish(FeatureFlagsRepository.flagAddedEvent, featureFlag);
    }

    public void addFeatureFlagsFromMap(Map<String, RoxVariant> map) {
        for (Map.Entry<String, RoxVariant> entry : map.entrySet()) {
            // Flags without a name get their map key written into the field "f" before
            // registration, so they are stored under that key.
            if (entry.getValue().getName() == null) {
                String key = entry.getKey();
                RoxVariant value = entry.getValue();
                try {
                    Field nameField = RoxVariant.class.getDeclaredField("f");
                    nameField.setAccessible(true);
                    nameField.set(value, key);
                    nameField.setAccessible(false);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // A flag whose name setting failed is still added, keyed by a null name.
            addFeatureFlag(entry.getValue());
        }
    }

    public RoxVariant getFeatureFlagByName(String name) {
        return flagsByName.get(name);
    }

    public HashMap<String, RoxVariant> getAllFlags() {
        return flagsByName;
    }
}
