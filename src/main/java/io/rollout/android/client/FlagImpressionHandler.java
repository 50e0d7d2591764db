package io.rollout.android.client;

/**
 * Interface for handling impression events when a flag value is evaluated.
 */
public interface FlagImpressionHandler {

    /**
     * Invoked when a flag impression occurs.
     *
     * @param details the results of the flag evaluation,
     *                including the flag's value and the associated experiment.
     */
    void onFlagImpression(FlagImpressionResults details);
}
