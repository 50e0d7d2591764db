package io.rollout.roxx;

import java.util.HashMap;
import java.util.Map;

/**
 * Switches for one flag evaluation, such as whether the impression handler is called.
 */
public class EvaluationContext {

    private final Map<String, Object> values = new HashMap<>();

    /**
     * Returns this so calls can be chained; setting a key again replaces its value.
     */
    public EvaluationContext set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /**
     * A key that is missing or not a boolean gives the default.
     */
    public boolean get(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
