package io.rollout.flags;

import io.rollout.context.Context;
import io.rollout.roxx.EvaluationContext;

/**
 * What one evaluation of a flag needs: the caller's context, the value to fall back on, the
 * evaluation switches and the converter of the flag's type.
 */
public final class FlagEvaluationContext<T> {
    private final Context context;
    /**
     * Already in the flag's type; RoxStringBase fills it from the flag's own default when the
     * caller passes none.
     */
    private final T defaultValue;
    /**
     * RoxStringBase supplies a fresh EvaluationContext when none is given, so evaluators read it
     * without a null check.
     */
    private final EvaluationContext evaluationContext;
    /**
     * Fixes how condition results become T and how T is reported as text.
     */
    private final FlagValueConverter<T> converter;

    public FlagEvaluationContext(Context context, T defaultValue, EvaluationContext evaluationContext, FlagValueConverter<T> converter) {
        this.context = context;
        this.defaultValue = defaultValue;
        this.evaluationContext = evaluationContext;
        this.converter = converter;
    }

    public Context getContext() {
        return context;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public EvaluationContext getEvaluationContext() {
        return evaluationContext;
    }

    public FlagValueConverter<T> getConverter() {
        return converter;
    }
}
