/*
 * Stores registered flags by name and announces each registration on the shared Pubsub under
 * flagAddedEvent. A map of flags is registered entry by entry, after each unnamed flag gets its
 * map key written into its name. Namespace queries scan every flag and compare the part of its
 * name before the last dot.
 */
package io.rollout.flags;

import io.rollout.events.Pubsub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureFlagsRepository {

    public static String flagAddedEvent = "io.rollout.flags.flagAddedEvent";
    private HashMap<String, RoxStringBase> flagsByName;

    public FeatureFlagsRepository(){
        this.flagsByName = new HashMap<>();
    }

    public void addFeatureFlag(RoxStringBase featureFlag) {
        // A flag with an existing name replaces the earlier one, and the event still fires.
        flagsByName.put(featureFlag.getName(), featureFlag);
        // Published after storing, so a listener can already look the flag up by name.
        Pubsub.getInstance().publish(FeatureFlagsRepository.flagAddedEvent, featureFlag);
    }

    public void addFeatureFlagsFromMap(Map<String, RoxStringBase> map) {
        for (Map.Entry<String, RoxStringBase> entry : map.entrySet()) {
            // Flags without a name get their map key written into the field "name" before
            // registration, so they are stored under that key.
            if (entry.getValue().getName() == null) {
                String key = entry.getKey();
                RoxStringBase value = entry.getValue();
                try {
                    Field nameField = RoxStringBase.class.getDeclaredField("name");
                    nameField.setAccessible(true);
                    nameField.set(value, key);
                    nameField.setAccessible(false);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            addFeatureFlag(entry.getValue());
        }
    }

    public RoxStringBase getFeatureFlagByName(String name) {
        return flagsByName.get(name);
    }

    public HashMap<String, RoxStringBase> getAllFlags() {
        // Returns the internal map itself, so changes through it affect the repository.
        return flagsByName;
    }

    /**
     * A flag's namespace is its name up to the last dot ("" for a bare name); null gives all flags.
     */
    public Collection<RoxStringBase> getFlagsForNamespace(String namespace) {
        List<RoxStringBase> flags = new ArrayList<>();
        for (RoxStringBase flag : flagsByName.values()) {
            String name = flag.getName();
            // For "ui.main.color" the namespace is "ui.main"; for "color" lastIndexOf gives -1,
            // Math.max turns it into 0 and substring(0, 0) yields "".
            if (namespace == null || namespace.equals(name.substring(0, Math.max(name.lastIndexOf('.'), 0)))) {
                flags.add(flag);
            }
        }
        return flags;
    }
}
