/*
 * A string flag that can keep its first evaluated value (a freeze) until it is unfrozen; an
 * override wins in value, and in peek when mocks are allowed. Without an explicit level the freeze
 * is Freeze.UntilForeground, and only such default-level variants accept a later setFreeze.
 */
package io.rollout.flags;

import io.rollout.client.Freeze;
import io.rollout.context.Context;

public class RoxVariant extends BaseVariant {
    protected Freeze freeze;
    protected boolean isUsingDefaultFreeze = false;

    public RoxVariant(String defaultValue) {
        this(defaultValue, new String[0], Freeze.UntilForeground);
        this.isUsingDefaultFreeze = true;
    }

    public RoxVariant(String defaultValue, String[] options) {
        this(defaultValue, options, Freeze.UntilForeground);
        this.isUsingDefaultFreeze = true;
    }

    public RoxVariant(String defaultValue, String[] options, Freeze freeze) {
        super(defaultValue, options);
        this.freeze = freeze;
    }

    /**
     * Reads without freezing: returns the stored value if already frozen and freezing is on,
     * otherwise evaluates live.
     */
    protected String peek(Context context, boolean allowMocks, boolean callImpressionHandler) {
        if (hasOverrides() && allowMocks) {
            return overridesValue();
        }
        return super.isFrozen && freeze != Freeze.None ? super.freezeValue : super.getValue(context, allowMocks, callImpressionHandler);
    }

    /**
     * Synchronized so two threads cannot both see isFrozen false and store different values; the
     * first evaluation becomes the frozen result.
     */
    protected synchronized String value(Context context, boolean force,  boolean callImpressionHandler) {
        if (hasOverrides()) {
            return overridesValue();
        }

        if (freeze == Freeze.None) {
            return getValue(context, force, callImpressionHandler);
        }

        if (!super.isFrozen) {
            super.isFrozen = true;
            super.freezeValue = getValue(context, force, callImpressionHandler);
        }

        return super.freezeValue;
    }

    @Override
    protected void setFreeze(Freeze freeze) {
        if (!isUsingDefaultFreeze) return;
        this.freeze = freeze;
    }

    @Override
    protected void unfreeze(Freeze freeze) {
        // Ignores a request whose getFreeze() number is above this variant's own, so unfreeze()
        // acts only when UntilLaunch's number is not higher.
        if(freeze.getFreeze() > this.freeze.getFreeze()) return;
        super.unfreeze(freeze);
    }

    public void unfreeze() {
        unfreeze(Freeze.UntilLaunch);
    }
}
