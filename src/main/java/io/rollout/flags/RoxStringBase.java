/*
 * Holds a flag's name, default and variations as strings and evaluates it for any of the four
 * value types. Each typed getter passes its converter to evaluateValue, which fills in the flag's
 * own default and a new evaluation context where the caller gave null, then hands them to the
 * evaluator from getEvaluator. That evaluator looks up the experiment by this flag's name,
 * evaluates its condition through Core, parses the result with the converter, falls back to the
 * default when there is no usable value, and reports the read to the impression handler.
 */
package io.rollout.flags;

import io.rollout.client.Core;
import io.rollout.context.Context;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.models.Experiment;
import io.rollout.models.ReportingValue;
import io.rollout.roxx.EvaluationContext;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A flag's name, default value and variations, all held as strings, and its evaluation: the
 * condition of the flag's experiment, evaluated by the core, else the default.
 */
public class RoxStringBase implements FeatureFlagCommon {
    /**
     * Null until setName runs; the evaluator looks up the experiment by this name at each read, so
     * the flag must be named before its value means anything.
     */
    private String name;
    private final String defaultValue;
    /**
     * Always contains the default first; getVariations hands out copies.
     */
    private final String[] variations;

    protected RoxStringBase(String defaultValue) {
        this(defaultValue, (String[]) null);
    }

    /**
     * The variations start with the default value.
     */
    protected RoxStringBase(String defaultValue, String[] variations) {
        this.defaultValue = defaultValue;
        // A LinkedHashSet keeps the default first and the callers' order after it while dropping
        // repeats of the default or of each other.
        Set<String> values = new LinkedHashSet<>();
        values.add(defaultValue);
        if (variations != null) {
            values.addAll(Arrays.asList(variations));
        }
        this.variations = values.toArray(new String[0]);
    }

    protected RoxStringBase(boolean defaultValue) {
        // A boolean flag always lists both values, with its own default first: false gives
        // ["false", "true"].
        this(FlagValueConverter.BOOLEAN.toStringValue(defaultValue), new String[]{"false", "true"});
    }

    protected RoxStringBase(int defaultValue) {
        this(defaultValue, (int[]) null);
    }

    protected RoxStringBase(int defaultValue, int[] variations) {
        // Each int becomes a decimal string, so 3 with {1, 2} gives ["3", "1", "2"].
        this(FlagValueConverter.INT.toStringValue(defaultValue),
                variations == null ? null : Arrays.stream(variations).mapToObj(String::valueOf).toArray(String[]::new));
    }

    protected RoxStringBase(double defaultValue) {
        this(defaultValue, (double[]) null);
    }

    protected RoxStringBase(double defaultValue, double[] variations) {
        // Doubles go through String.valueOf, so 2 with {0.5} gives ["2.0", "0.5"]; a condition
        // must give text that Double.valueOf parses.
        this(FlagValueConverter.DOUBLE.toStringValue(defaultValue),
                variations == null ? null : Arrays.stream(variations).mapToObj(String::valueOf).toArray(String[]::new));
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getVariations() {
        // A copy, so callers cannot change the flag's own array.
        return variations.clone();
    }

    public boolean getBooleanValue() {
        return getBooleanValue(null);
    }

    public boolean getBooleanValue(Context context) {
        return getBooleanValue(context, null, null);
    }

    /**
     * A null default value means the flag's own; a null evaluation context means a plain read.
     */
    public boolean getBooleanValue(Context context, Boolean defaultValue, EvaluationContext evaluationContext) {
        // The converter's Boolean result is unboxed to the primitive here.
        return evaluateValue(context, defaultValue, evaluationContext, FlagValueConverter.BOOLEAN);
    }

    public String getStringValue() {
        return getStringValue(null);
    }

    public String getStringValue(Context context) {
        return getStringValue(context, null, null);
    }

    public String getStringValue(Context context, String defaultValue, EvaluationContext evaluationContext) {
        return evaluateValue(context, defaultValue, evaluationContext, FlagValueConverter.STRING);
    }

    public int getIntValue() {
        return getIntValue(null);
    }

    public int getIntValue(Context context) {
        return getIntValue(context, null, null);
    }

    public int getIntValue(Context context, Integer defaultValue, EvaluationContext evaluationContext) {
        return evaluateValue(context, defaultValue, evaluationContext, FlagValueConverter.INT);
    }

    public double getDoubleValue() {
        return getDoubleValue(null);
    }

    public double getDoubleValue(Context context) {
        return getDoubleValue(context, null, null);
    }

    public double getDoubleValue(Context context, Double defaultValue, EvaluationContext evaluationContext) {
        return evaluateValue(context, defaultValue, evaluationContext, FlagValueConverter.DOUBLE);
    }

    private <T> T evaluateValue(Context context, T defaultValue, EvaluationContext evaluationContext, FlagValueConverter<T> converter) {
        FlagEvaluator<T> evaluator = getEvaluator();
        // The flag's stored default string is parsed by the converter only when the caller gave
        // none; a plain read therefore gets a fresh EvaluationContext.
        return evaluator.evaluate(new FlagEvaluationContext<>(context,
                defaultValue != null ? defaultValue : converter.fromStringValue(this.defaultValue),
                evaluationContext != null ? evaluationContext : new EvaluationContext(), converter));
    }

    /**
     * A value the condition gives that the flag's type cannot hold counts as no value. A read that
     * is not a peek calls the impression handler.
     */
    @Nonnull
    protected <T> FlagEvaluator<T> getEvaluator() {
        // Subclasses override getEvaluator and wrap this evaluator, so this is the base step they
        // build on.
        return new FlagEvaluator<T>() {
            @Override
            public T evaluate(@Nonnull FlagEvaluationContext<T> context) {
                ExperimentModel experiment = Core.getExperiment(name);
                T value = null;
                if (experiment != null) {
                    // The condition comes from the experiment's deployment configuration and is
                    // evaluated by Core against the caller's context, which may be null.
                    String result = Core.evaluate(experiment.getDeploymentConfiguration().getCondition(), context.getContext());
                    try {
                        // A result that the converter rejects, such as "abc" for an int flag,
                        // throws and is turned into null, the same as no result.
                        value = result == null ? null : context.getConverter().fromStringValue(result);
                    } catch (RuntimeException e) {
                        value = null;
                    }
                }
                // Records whether the value came from the experiment before the default replaces a
                // missing value, so the impression report can tell the two apart.
                boolean fromExperiment = value != null;
                if (!fromExperiment) {
                    value = context.getDefaultValue();
                }
                // Reads the "shouldInvokeImpressionHandler" entry of the evaluation context,
                // passing true.
                if (context.getEvaluationContext().get("shouldInvokeImpressionHandler", true)) {
                    // The reported value is the final one, default included; with no experiment
                    // the report carries a null experiment.
                    Core.invokeImpressionHandler(new ReportingValue(name, context.getConverter().toStringValue(value)),
                            experiment == null ? null : new Experiment(experiment.getName(), fromExperiment, experiment.getId()));
                }
                return value;
            }
        };
    }
}
