package io.rollout.flags;

/**
 * Represents a client feature flag
 */
public interface ClientFlag extends FeatureFlagCommon, Overridable, Freezable {
    /**
     * Returns the current value of the flag
     *
     * @return the flag string representation
     */
    String peekCurrentValue();

    /**
     * Returns the native value of the flag (default value)
     *
     * @return the flag string representation
     */
    String peekOriginalValue();

    /**
     * Returns all possible variations of the flag
     *
     * @return String values (stringified) of all the possible values of the flag
     */
    String[] getVariations();

}
