/*
 * Pushes one Freeze setting onto the given remote configuration values and, through a listener on
 * the repository's variable-added event, onto any added later.
 */
package io.rollout.remoteconfiguration;

import io.rollout.client.Freeze;
import io.rollout.events.Pubsub;

import java.util.Collection;

public class RemoteConfigurationFreezeDispatcher {
    private Pubsub<RemoteConfigurationBase> pubsub;
    private Freeze freeze;

    public RemoteConfigurationFreezeDispatcher(final Pubsub<RemoteConfigurationBase> pubsub, final Freeze freeze) {
        this.pubsub = pubsub;
        this.freeze = freeze;
    }

    public void dispatch(final Collection<RemoteConfigurationBase> variables) {
        // Registered before the loop; calling dispatch again adds a further listener instead of
        // replacing this one, and values built with an explicit freeze ignore setFreeze.
        pubsub.addListener(RemoteConfigurationRepository.remoteVariableAddedEvent, new Pubsub.Listener<RemoteConfigurationBase>() {
            @Override
            public void onEventReceived(String eventName, RemoteConfigurationBase remoteVariable) {
                remoteVariable.setFreeze(freeze);
            }
        });

        for(RemoteConfigurationBase remoteVariable : variables) {
            remoteVariable.setFreeze(freeze);
        }
    }
}
