/*
 * Applies a default freeze level to flags and clears freezes on request. The constructor
 * subscribes to flag-added events and then applies the default to the flags already in the
 * repository, so flags registered before or after construction both receive it. Every unfreeze
 * overload funnels into unfreeze(namespace, freeze) or unfreezeFlagWithName(name, freeze).
 */
package io.rollout.flags;

import io.rollout.events.Pubsub;


import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class FlagFreezeManagerImpl implements Pubsub.Listener<RoxStringBase>, FlagFreezeManager {
    private final FeatureFlagsRepository flagsRepository;
    /**
     * May be null, in which case no default freeze is ever applied.
     */
    private final Freeze defaultFreeze;

    public FlagFreezeManagerImpl(@Nonnull FeatureFlagsRepository flagsRepository, @Nonnull Pubsub<RoxStringBase> updateManager, @Nullable Freeze defaultFreeze) {
        this.flagsRepository = flagsRepository;
        this.defaultFreeze = defaultFreeze;

        updateManager.addListener(FeatureFlagsRepository.flagAddedEvent, this);

        if (defaultFreeze != null) {
            for (RoxStringBase flag : flagsRepository.getAllFlags().values()) {
                ClientFlagUtils.setFreeze(flag, defaultFreeze);
            }
        }
    }

    @Override
    public final void onEventReceived(String eventName, RoxStringBase flag) {
        // Other event names are ignored. With a null default, the added flag keeps its own freeze.
        if (FeatureFlagsRepository.flagAddedEvent.equals(eventName)) {
            if (this.defaultFreeze != null) {
                ClientFlagUtils.setFreeze(flag, this.defaultFreeze);
            }
        }
    }

    @Override
    public final void unfreeze() {
        unfreeze((String) null);
    }

    @Override
    public final void unfreeze(@Nullable String namespace) {
        // UntilLaunch has level 1, the lowest, so FreezeContext.unfreeze clears any frozen flag at
        // this level.
        unfreeze(namespace, ClientFlagConstants.DEFAULT_FREEZE);
    }

    @Override
    public final void unfreeze(@Nonnull Freeze freeze) {
        unfreeze(null, freeze);
    }

    @Override
    public final void unfreeze(@Nullable String namespace, @Nonnull Freeze freeze) {

        for (RoxStringBase featureFlag : flagsRepository.getFlagsForNamespace(namespace)) {
            ClientFlagUtils.unfreezeFlag(featureFlag, freeze);
        }
    }

    @Override
    public final void unfreezeFlagWithName(@Nonnull String flagName) {
        ClientFlagUtils.checkFlagName(flagName);

        unfreezeFlagWithName(flagName, ClientFlagConstants.DEFAULT_FREEZE);
    }

    @Override
    public final void unfreezeFlagWithName(@Nonnull String flagName, @Nonnull Freeze freeze) {
        ClientFlagUtils.checkFlagName(flagName);

        RoxStringBase featureFlag = flagsRepository.getFeatureFlagByName(flagName);
        // Unknown names are ignored rather than reported.
        if (featureFlag != null) {
            ClientFlagUtils.unfreezeFlag(featureFlag, freeze);
        }
    }
}
