/*
 * An int flag on top of RoxStringBase, which keeps the default and any variations as decimal
 * strings. Reads go through a ClientFlagEvaluator built around the base evaluator with this flag's
 * freeze context and overrides, and the peek methods pass PEEK_CURRENT or PEEK_ORIGINAL and return
 * the int as a string.
 */
package io.rollout.flags;

import io.rollout.context.Context;

import javax.annotation.Nonnull;

/**
 * Implements {@link ClientFlag} behavior and features for a int value
 */
public final class RoxInt extends RoxStringBase implements ClientFlag {
    private final FreezeContext freezeContext;
    /**
     * Null until setOverrides is called; read afresh by each getEvaluator call.
     */
    private FlagOverrides overrides;

    public RoxInt(int defaultValue) {
        super(defaultValue);
        freezeContext = new FreezeContext();
    }

    public RoxInt(int defaultValue, int[] variations) {
        // Variations become strings after the default with repeats dropped: default 5 with {1, 5,
        // 7} gives ["5", "1", "7"].
        super(defaultValue, variations);
        freezeContext = new FreezeContext();
    }

    public RoxInt(int defaultValue, Freeze freeze) {
        // Null variations leave the default as the only variation.
        this(defaultValue, null, freeze);
    }

    public RoxInt(int defaultValue, int[] variations, Freeze freeze) {
        super(defaultValue, variations);
        freezeContext = new FreezeContext(freeze);
    }

    public final int getValue() {
        return getIntValue();
    }

    public final int getValue(Context context) {
        return getIntValue(context);
    }

    public final String peekCurrentValue() {
        // The int result is turned back into a string, so a default of 5 peeks as "5".
        return FlagValueConverter.INT.toStringValue(getIntValue(null, null, ClientFlagEvaluator.PEEK_CURRENT));
    }

    public final String peekOriginalValue() {
        return FlagValueConverter.INT.toStringValue(getIntValue(null, null, ClientFlagEvaluator.PEEK_ORIGINAL));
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

        // Condition results that do not parse as an int, such as "1.5", fall back to the default
        // inside the base evaluator before this wrapper returns.
        FlagEvaluator<T> evaluator = super.getEvaluator();
        return new ClientFlagEvaluator<>(this, evaluator, freezeContext, overrides);
    }
}
