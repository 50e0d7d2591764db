package io.rollout.android.client;

import io.rollout.models.Experiment;
import io.rollout.models.ReportingValue;

/**
 * Results from a flag impression event, containing the reporting value
 * and the associated experiment.
 */
public class FlagImpressionResults {
    /**
     * Both fields are final and set only in the constructor, so an instance never changes after
     * creation; the constructor does no null check, so either getter may return null if null was
     * passed in.
     */
    private final ReportingValue value;
    private final Experiment experiment;

    /**
     * Constructs a new FlagImpressionResults instance.
     *
     * @param value      the ReportingValue associated with the impression.
     * @param experiment the Experiment associated with the impression.
     */
    public FlagImpressionResults(ReportingValue value, Experiment experiment) {
        this.value = value;
        this.experiment = experiment;
    }

    /**
     * Gets the reporting value associated with the impression.
     *
     * @return the reporting value.
     */
    public ReportingValue getValue() {
        return value;
    }

    /**
     * Gets the experiment associated with the impression.
     *
     * @return the experiment.
     */
    public Experiment getExperiment() {
        return experiment;
    }
}
