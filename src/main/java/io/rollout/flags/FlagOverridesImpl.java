/*
 * Keeps per-flag override values in memory, persists them through a StorageEntry and serves them
 * ahead of normal evaluation. It attaches itself to every flag, existing or added later, via
 * setOverrides. It then replaces its empty map with any stored overrides. Each change first
 * unfreezes the affected flags through the freeze manager, so a value locked before the change
 * cannot hide the new state.
 */
package io.rollout.flags;

import io.rollout.events.Pubsub;
import io.rollout.io.StorageEntry;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public final class FlagOverridesImpl implements Pubsub.Listener<RoxStringBase>, FlagOverrides {
    /**
     * Not final, because it is replaced by stored data on load and by a fresh map in
     * clearOverrides.
     */
    private Map<String, String> overrides = new ConcurrentHashMap<>();

    private final StorageEntry<Map<String, String>> storage;
    private final FlagFreezeManager freezeManager;

    public FlagOverridesImpl(@Nonnull FeatureFlagsRepository flagsRepository, @Nonnull Pubsub<RoxStringBase> updateManager,
                             @Nonnull StorageEntry<Map<String, String>> storage, @Nonnull FlagFreezeManager freezeManager) {
        this.storage = storage;
        this.freezeManager = freezeManager;

        updateManager.addListener(FeatureFlagsRepository.flagAddedEvent, this);

        for (RoxStringBase featureFlag : flagsRepository.getAllFlags().values()) {
            ClientFlagUtils.setOverrides(featureFlag, this);
        }

        Map<String, String> loadedOverrides = storage.read();
        if (loadedOverrides != null) {
            this.overrides = loadedOverrides;
        }
    }

    @Override
    public final void onEventReceived(String eventName, RoxStringBase flag) {
        if (FeatureFlagsRepository.flagAddedEvent.equals(eventName)) {
            ClientFlagUtils.setOverrides(flag, this);
        }
    }

    @Override
    public final boolean hasOverride(@Nonnull String flagName) {
        ClientFlagUtils.checkFlagName(flagName);

        return overrides.containsKey(flagName);
    }

    @Override
    public final String getOverride(@Nonnull String flagName) {
        ClientFlagUtils.checkFlagName(flagName);

        return overrides.get(flagName);
    }

    @Override
    public final void clearOverride(@Nonnull String flagName) {
        ClientFlagUtils.checkFlagName(flagName);

        // Unfreezing at the default UntilLaunch level, the lowest, clears the flag's freeze, so
        // the next read recomputes without the override.
        freezeManager.unfreezeFlagWithName(flagName);
        overrides.remove(flagName);

        persist();
    }

    @Override
    public final void clearOverrides() {
        freezeManager.unfreeze();
        // The storage entry is removed outright instead of an empty map being written.
        overrides = new ConcurrentHashMap<>();

        storage.remove();
    }

    @Override
    public final void setOverride(@Nonnull String flagName, String flagValue) {
        ClientFlagUtils.checkFlagName(flagName);

        freezeManager.unfreezeFlagWithName(flagName);
        overrides.put(flagName, flagValue);

        persist();
    }

    @Override
    public final <T> T getValue(@Nonnull String flagName, @Nonnull FlagValueConverter<T> converter, @Nonnull Callable<T> evaluator) {
        ClientFlagUtils.checkFlagName(flagName);

        // An override wins and is converted from its string form. Otherwise the supplied evaluator
        // runs, which for ClientFlagEvaluator means evaluateFlag.
        String override = overrides.get(flagName);
        if (override != null) {
            return converter.fromStringValue(override);
        } else {
            try {
                return evaluator.call();
            } catch (Exception ex) {
                ClientFlagUtils.handleUncheckedException(ex);
                // Never reached, because handleUncheckedException always throws; it only satisfies
                // Java's return requirement.
                return null;
            }
        }
    }

    private void persist() {
        storage.write(overrides);
    }
}
