/*
 * Records a flag's current value as sticky when a freeze event arrives for it and persists all
 * sticky values in an archive under one key. The constructor loads stored values and subscribes to
 * the freeze event on the shared Pubsub; FeatureFlagsSetter consults isFlagSticky and
 * stickyValueForFlagWithName when assigning experiment values. On a freeze, a flag already sticky
 * for a sticky experiment in the client's configuration keeps its stored value; otherwise its
 * current value is stored, replacing any earlier one.
 */
package io.rollout.flags;

import io.rollout.android.client.RoxClient;
import io.rollout.configuration.Configuration;
import io.rollout.events.Pubsub;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.FeatureFlagModel;
import io.rollout.io.ObjectsArchive;

import java.util.HashMap;
import java.util.Map;

import unnamed.FlagStateAccessor;

public class FeatureFlagsStickiness  implements Pubsub.Listener, ObjectsArchive.ObjectMapper<Map<String, String>> {

    private RoxClient client;
    private ObjectsArchive archive;
    private Map<String, String> stickyValues;
    private final String storageKey = "stickiness";

    public FeatureFlagsStickiness(RoxClient client, ObjectsArchive archive) {
        this.client = client;
        this.archive = archive;
        // With nothing stored, an empty map is used and nothing is written until the first change.
        Map<String, String> map = this.archive.unarchiveObject(this, storageKey);
        if(map == null)
            map = new HashMap<>();
        this.stickyValues = map;
        Pubsub.getInstance().addListener("io.rollout.flags.flagFreezedEvent", this);
    }

    public void addStickyFlag(String key, String value) {
        stickyValues.put(key, value);
        // Each addition rewrites the whole map to the archive.
        this.archive.archiveObject(stickyValues, this, storageKey);
    }

    public boolean isFlagSticky(String key) {
        return stickyValues.containsKey(key);
    }

    public String stickyValueForFlagWithName(String key) {
        return stickyValues.get(key);
    }


    public void clearStickiness() {
        // Replaces the map and persists it empty, so isFlagSticky is false for every flag
        // afterwards.
        stickyValues = new HashMap<>();
        archive.archiveObject(stickyValues, this, storageKey);
    }


    @Override
    public Map<String, Object> toMap(Map<String, String> object) {
        Map<String, Object> map = new HashMap<>();
        // Writes the stickyValues field regardless of the argument; every call in this class
        // passes that same map.
        map.put("values", stickyValues);
        return map;
    }

    @Override
    public Map<String, String> fromMap(Map<String, Object> jsonMap) {
        // Reads back the map stored under "values" by toMap; the cast is unchecked.
        return (Map<String, String>) jsonMap.get("values");
    }

    @Override
    public void onEventReceived(String event, Object data) {
        // Pubsub hands over untyped data, so anything other than a RoxFlag is ignored.
        if(data == null || !(data instanceof RoxFlag)){
            return;
        }
        RoxFlag roxFlag = (RoxFlag) data;
        Configuration configuration = client.configuration();
        if (configuration != null && configuration.getExperiments() != null) {
            // Returns early only when the frozen flag belongs to a sticky experiment and already
            // has a sticky value, so the first stored value survives later freezes.
            for (ExperimentModel experiment : configuration.getExperiments()) {
                for (FeatureFlagModel flag : experiment.getFeatureFlags()) {
                    if (flag.getName().equals(roxFlag.getName())
                            && experiment.isSticky()
                            && this.isFlagSticky(roxFlag.getName())) {
                        return;
                    }
                }
            }
        }

        FlagStateAccessor unfrozenRoxFlag = new FlagStateAccessor(roxFlag);
        // The value is read through FlagStateAccessor and stored under the flag's name.
        String stickyValue = unfrozenRoxFlag.getValue();
        this.addStickyFlag(roxFlag.getName(), stickyValue);
    }
}
