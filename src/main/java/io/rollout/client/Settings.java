package io.rollout.client;

/**
 * What the platform tells the core: the app's key, the environment and where files may be written.
 */
public interface Settings {
    IEnvironment getRolloutEnvironment();

    void setRolloutEnvironment(IEnvironment newEnvironment);

    String getRoxKey();

    boolean isCachingDisabled();

    boolean isStateSenderCachingDisabled();

    /**
     * Negated names: true turns the periodic fetch off.
     */
    boolean shouldNotPerformPeriodicFetch();

    boolean shouldNotSendState();

    boolean shouldNotSendAnalytics();

    String getWritableCachePath();
}
