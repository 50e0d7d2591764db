/*
 * A typed remote configuration value that evaluates against the global context merged with the
 * caller's context. Unless its freeze is Freeze.None, it evaluates once and keeps returning that
 * result until it is unfrozen. Only instances created without an explicit freeze, which get
 * Freeze.UntilForeground, let setFreeze change the level.
 */
package io.rollout.remoteconfiguration;

import io.rollout.client.Core;
import io.rollout.client.Freeze;
import io.rollout.context.Context;
import io.rollout.context.MergedContext;

public class RemoteConfiguration<V> extends RemoteConfigurationBase<V> {
    protected Freeze freeze;
    protected boolean isUsingDefaultFreeze = false;

    protected RemoteConfiguration(V defaultValue, Type type) {
        this(defaultValue, type, Freeze.UntilForeground);
        this.isUsingDefaultFreeze = true;
    }

    protected RemoteConfiguration(V defaultValue, Type type, Freeze freeze) {
        super(defaultValue, type);
        this.freeze = freeze;
    }

    /**
     * After an unfreeze the first call stores the merged result, and later contexts are ignored
     * until the next unfreeze.
     */
    protected V getValue(Context context) {
        if (freeze == Freeze.None) {
            return getMergedValue(context);
        }

        if (!super.isFrozen) {
            super.isFrozen = true;
            super.freezeValue = getMergedValue(context);
        }

        return (V) super.freezeValue;
    }

    private V getMergedValue(Context context) {
        // Core.getContext() is passed first and the per-call context second.
        Context mergedContext = new MergedContext(Core.getContext(), context);
        return (V) internalGetValue(mergedContext);
    }

    @Override
    protected void setFreeze(Freeze freeze) {
        if (!isUsingDefaultFreeze) return;
        this.freeze = freeze;
    }

    @Override
    protected void unfreeze(Freeze freeze) {
        if(freeze.getFreeze() > this.freeze.getFreeze()) return;
        super.unfreeze(freeze);
    }

    public void unfreeze() {
        unfreeze(Freeze.UntilLaunch);
    }
}
