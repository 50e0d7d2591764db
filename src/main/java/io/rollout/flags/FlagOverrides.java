package io.rollout.flags;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

/**
 * Overrides are keyed by flag name and stored as strings, turned into the flag type when read.
 */
public interface FlagOverrides {
    /**
     * Returns if an override is set for a given flag
     *
     * @param flagName - the rox_flag key to check for
     * @return whether an override is set for the given rox_flag
     */
    boolean hasOverride(@Nonnull String flagName);

    /**
     * Sets the given value for the given flag
     *
     * @param flagName - the rox_flag name
     * @param flagValue - the value of the rox_flag to set
     */
    void setOverride(@Nonnull String flagName, String flagValue);

    /**
     * Returns the value set for a given rox_flag, or null if not set
     *
     * @param flagName - the rox_flag name to get value for
     * @return the value of the given rox_flag. null if no override is set for the rox_flag
     */
    String getOverride(@Nonnull String flagName);

    /**
     * Removes an override for a given rox_flag if exists
     *
     * @param flagName - the rox_flag name to clear value for
     */
    void clearOverride(@Nonnull String flagName);

    /**
     * Removes all overrides for all flags
     */
    void clearOverrides();

    /**
     * Gets the override value for a given rox_flag if exists or using the supplied evaluator
     * @param flagName - the rox_flag key
     * @param converter - the flag value converter
     * @param evaluator - the evaluator that should be used
     * @return the flag value
     */
    <T> T getValue(@Nonnull String flagName, @Nonnull FlagValueConverter<T> converter, @Nonnull Callable<T> evaluator);
}
