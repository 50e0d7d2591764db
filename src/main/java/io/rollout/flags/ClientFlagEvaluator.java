/*
 * Wraps a flag's base evaluator with client-side overrides and freezing. evaluate checks overrides
 * first and falls through to evaluateFlag only when no override applies. evaluateFlag then either
 * reads the freeze state passively or lets FreezeContext compute and lock a value. The static
 * contexts switch these layers off for peeking.
 */
package io.rollout.flags;

import io.rollout.roxx.EvaluationContext;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ClientFlagEvaluator<T> implements FlagEvaluator<T> {
    /**
     * Peeks without the impression handler or any new freezing; overrides and already-frozen
     * values still apply.
     */
    public static final EvaluationContext PEEK_CURRENT = new EvaluationContext()
            .set("shouldInvokeImpressionHandler", false)
            .set(ClientFlagConstants.USE_FREEZE, false);

    /**
     * Also disables overrides. A value that is already frozen is still returned, because
     * evaluateFlag checks isFrozen first.
     */
    public static final EvaluationContext PEEK_ORIGINAL = new EvaluationContext()
            .set("shouldInvokeImpressionHandler", false)
            .set(ClientFlagConstants.USE_FREEZE, false)
            .set(ClientFlagConstants.USE_OVERRIDES, false);

    private final FeatureFlagCommon flag;
    private final FlagEvaluator<T> originalEvaluator;
    private final FreezeContext freezeContext;
    private final FlagOverrides flagOverrides;

    ClientFlagEvaluator(@Nonnull FeatureFlagCommon clientFlag, @Nonnull FlagEvaluator<T> originalEvaluator, @Nonnull FreezeContext freezeContext, @Nullable FlagOverrides flagOverrides) {
        this.flag = clientFlag;
        this.originalEvaluator = originalEvaluator;
        this.freezeContext = freezeContext;
        this.flagOverrides = flagOverrides;
    }

    @Override
    public final T evaluate(@Nonnull final FlagEvaluationContext<T> context) {
        // Overrides apply unless the context sets USE_OVERRIDES to false. The callback defers
        // normal evaluation until it is known that no override exists.
        if (flagOverrides != null && context.getEvaluationContext().get(ClientFlagConstants.USE_OVERRIDES, true)) {
            return flagOverrides.getValue(flag.getName(), context.getConverter(), new Callable<T>() {
                @Override
                public final T call() {
                    return evaluateFlag(context);
                }
            });
        } else {
            return evaluateFlag(context);
        }
    }

    final T evaluateFlag(@Nonnull final FlagEvaluationContext<T> context) {
        // With freezing off, a frozen value is returned but nothing new is frozen. With freezing
        // on, FreezeContext may compute and store a value.
        if (!context.getEvaluationContext().get(ClientFlagConstants.USE_FREEZE, true)) {
            if(freezeContext.isFrozen()) {
                return context.getConverter().fromStringValue(freezeContext.getFrozenValue());
            } else {
                return evaluateOriginal(context);
            }

        } else {
            return freezeContext.getValue(new Callable<T>() {
                @Override
                public final T call() {
                    return evaluateOriginal(context);
                }
            }, context.getConverter());
        }
    }

    private T evaluateOriginal(@Nonnull FlagEvaluationContext<T> context) {

        return originalEvaluator.evaluate(context);
    }
}
