/*
 * Holds override values set by name, persists them in an archive under "values", and pushes each
 * change to the flags through the paired FeatureFlagsSetter. The setter has to be attached with
 * setFlagsSetter before any set or clear-by-name call; FeatureFlagsSetter's constructor does this,
 * and a second attach throws.
 */
package io.rollout.flags;

import io.rollout.io.ObjectsArchive;
import io.rollout.io.SimpleMapMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FeatureFlagsValueOverrides {
    private ObjectsArchive archive;
    private Map<String, String> overrides;
    private FeatureFlagsSetter setter;

    public FeatureFlagsValueOverrides(ObjectsArchive archive) {
        this.archive = archive;
        this.overrides = this.archive.unarchiveObject(new SimpleMapMapper(), "values");
        // Only a map created here is synchronized; a loaded map is used as the archive returns it.
        if(this.overrides == null)
            this.overrides = Collections.synchronizedMap(new HashMap<String, String>());
    }

    private void persist() {
        this.archive.archiveObject(this.overrides, new SimpleMapMapper() , "values");
    }


    public boolean flagHasOverride(String name) {
        return overrides.containsKey(name);
    }

    public String getOverrideValueForName(String name) {
        return overrides.get(name);
    }

    public void clearOverrideForName(String name) {
        overrides.remove(name);
        // The override is removed first so originalFlagValueForName no longer sees it; the flag
        // then gets its experiment, sticky or default value, and the map is saved.
        setter.setFlagValueForName(name, setter.originalFlagValueForName(name));
        persist();
    }

    public void clearOverrides() {
        overrides = Collections.synchronizedMap(new HashMap<String, String>());
        // Unlike clearOverrideForName, values already assigned to flags stay as they are, and the
        // stored entry is deleted instead of rewritten.
        archive.removeArchivedObject("values");
    }

    public void setFlagValue(RoxFlag flag, String overrideValue) {
        // The value reaches the flag before it is recorded and saved as an override.
        setter.setFlagValue(flag, overrideValue, false);
        String name = flag.getName();
        overrides.put(name, overrideValue);
        persist();
    }

    public void setFlagValueForName(String name, String value) {
        setter.setFlagValueForName(name, value);
        overrides.put(name, value);
        persist();
    }

    public void setFlagsSetter(FeatureFlagsSetter setter) {
        if (this.setter == null)
            this.setter = setter;
        else
            throw new RuntimeException("Can only set setter once");
    }

}
