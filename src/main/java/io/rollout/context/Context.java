package io.rollout.context;

/**
 * Values that conditions read through property("name") for one evaluation, such as the current user.
 */
public interface Context {
    /**
     * @return the value under the given key, or null when this context has none
     */
    Object get(String key);
}
