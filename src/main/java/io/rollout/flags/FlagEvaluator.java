package io.rollout.flags;

import javax.annotation.Nonnull;

/**
 * Gives a flag's value for one evaluation.
 */
public interface FlagEvaluator<T> {
    /**
     * Implementations may wrap another evaluator, as ClientFlagEvaluator wraps the base one.
     */
    T evaluate(@Nonnull FlagEvaluationContext<T> context);
}
