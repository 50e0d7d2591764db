/*
 * Applies one Freeze setting to the given flag variants, and to any flag later published on the
 * flag-added event.
 */
package io.rollout.flags;

import io.rollout.client.Freeze;
import io.rollout.events.Pubsub;

import java.util.Collection;

public class FlagFreezeDispatcher {
    private Pubsub<BaseVariant> pubsub;
    private Freeze freeze;

    public FlagFreezeDispatcher(final Pubsub<BaseVariant> pubsub, final Freeze freeze) {
        this.pubsub = pubsub;
        this.freeze = freeze;
    }

    public void dispatch(final Collection<BaseVariant> variants) {
        // The listener is registered before the loop, so flags added after dispatch also get the
        // freeze; each call adds another listener.
        pubsub.addListener(FeatureFlagsRepository.flagAddedEvent, new Pubsub.Listener<BaseVariant>() {
            @Override
            public void onEventReceived(String eventName, BaseVariant flag) {
                flag.setFreeze(freeze);
            }
        });

        for(BaseVariant variant : variants) {
            variant.setFreeze(freeze);
        }
    }
}
