/*
 * Stores the overrides map as it is and casts it back unchecked, so a mismatched stored object
 * fails only later, when its entries are used.
 */
package io.rollout.flags;

import io.rollout.io.StorageEntrySerializer;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FlagOverridesSerializer implements StorageEntrySerializer<Map<String, String>> {

    @Override
    public Object serialize(@Nonnull Map<String, String> overrides) {
        return overrides;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> deserialize(Object value) {
        return (Map<String, String>) value;
    }
}
