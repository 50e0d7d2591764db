/*
 * A boolean flag on top of RoxStringBase, which keeps its default as "true" or "false". Every read
 * goes through getEvaluator, which wraps the base evaluator in a ClientFlagEvaluator that is also
 * given this flag's freeze context and overrides. The peek methods read with PEEK_CURRENT or
 * PEEK_ORIGINAL as the evaluation context and return the result as a string.
 */
package io.rollout.flags;

import io.rollout.context.Context;

import javax.annotation.Nonnull;

/**
 * Implements {@link ClientFlag} behavior and features for a boolean value
 */
public final class RoxFlag extends RoxStringBase implements ClientFlag {
    private final FreezeContext freezeContext;
    /**
     * Not set by any constructor, so it is null until setOverrides runs; getEvaluator reads it on
     * every evaluation, so a later call takes effect on the next read.
     */
    private FlagOverrides overrides;

    public RoxFlag(boolean defaultValue) {
        // The boolean base constructor fixes the variations to the default followed by "false" and
        // "true" with repeats dropped, so a default of true gives ["true", "false"].
        super(defaultValue);
        freezeContext = new FreezeContext();
    }

    public RoxFlag(boolean defaultValue, Freeze freeze) {
        super(defaultValue);
        freezeContext = new FreezeContext(freeze);
    }

    public final boolean getValue() {
        return getBooleanValue();
    }

    public final boolean getValue(Context context) {
        return getBooleanValue(context);
    }

    public final String peekCurrentValue() {
        // Null context and null default mean the flag's own context-free read and own default;
        // only the evaluation context differs from getValue.
        return FlagValueConverter.BOOLEAN.toStringValue(getBooleanValue(null, null, ClientFlagEvaluator.PEEK_CURRENT));
    }

    public final String peekOriginalValue() {
        return FlagValueConverter.BOOLEAN.toStringValue(getBooleanValue(null, null, ClientFlagEvaluator.PEEK_ORIGINAL));
    }

    public final String[] getVariations() {

        return super.getVariations();
    }
    
    public final void freeze(@Nonnull Freeze freeze) {
        freezeContext.freeze(freeze);
    }

    public final void unfreeze(@Nonnull Freeze freeze) {
        freezeContext.unfreeze(freeze);
    }

    public final Freeze getFreeze() {
        return freezeContext.getFreeze();
    }

    public final void setOverrides(FlagOverrides overridesManager) {
        this.overrides = overridesManager;
    }
    
    @Nonnull
    @Override
    protected final <T> FlagEvaluator<T> getEvaluator() {

        // A new base evaluator and wrapper are built on each read, so the current overrides field
        // is always the one used.
        FlagEvaluator<T> evaluator = super.getEvaluator();
        return new ClientFlagEvaluator<>(this, evaluator, freezeContext, overrides);
    }
}
