/*
 * Presents an enum-typed flag by mapping each constant's name to the constant and handing storage,
 * freezing and evaluation to a string RoxVariant whose options are those names.
 */
package io.rollout.flags;

import io.rollout.client.Freeze;

import java.util.HashMap;
import java.util.Set;

public class RoxEnumVariant<T extends Enum<T>> extends BaseEnumVariant<T> {

    public RoxEnumVariant(T defaultValue) {
        Set<String> values = initValues(defaultValue);
        this.rawVariant = new RoxVariant(defaultValue.name(), values.toArray(new String[values.size()]));
    }

    public RoxEnumVariant(T defaultValue, Freeze freeze) {
        Set<String> values = initValues(defaultValue);
        this.rawVariant = new RoxVariant(defaultValue.name(), values.toArray(new String[values.size()]), freeze);
    }

    /**
     * Fills the name-to-constant map from every constant of the default's enum class; the
     * constructors call it before building rawVariant, because its option list comes from the
     * returned key set.
     */
    private Set<String> initValues(T defaultValue) {
        this.defaultValue = defaultValue;
        this.values = new HashMap<String, T>();
        for (T enumValue : defaultValue.getDeclaringClass().getEnumConstants()) {
            super.values.put(enumValue.name(), enumValue);
        }
        return values.keySet();
    }

    public T getValue() {
        String value = rawVariant.value();
        // Any raw string that is not some constant's name falls back to defaultValue.
        if (!values.containsKey(value)) return defaultValue;
        return values.get(value);
    }

    public void unfreeze() {
        rawVariant.unfreeze(Freeze.UntilLaunch);
    }

    public T peek() {
        String value =  rawVariant.peek();
        if (!values.containsKey(value)) return defaultValue;
        return values.get(value);
    }
}
