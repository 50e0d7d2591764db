/*
 * A plain holder that returns the experiment, target-group and remote-variable lists and the
 * sandbox flag exactly as they were passed to its constructor, with no copying or validation.
 */
package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationModel;

import java.util.List;

/**
 * LocalConfiguration is a standard model of Configuration.
 */
public class LocalConfiguration implements Configuration {

    /**
     * The getters return these same list references, so any later change made to the lists by
     * their owner is visible through this object.
     */
    private List<ExperimentModel> experiments;
    private List<TargetGroupModel> targetGroups;
    private List<RoxRemoteConfigurationModel> remoteVariables;
    private final boolean sandbox;

    public LocalConfiguration(List<ExperimentModel> experiments,
                              List<TargetGroupModel> targetGroups,
                              List<RoxRemoteConfigurationModel> remoteVariables,
                              boolean sandbox) {
        // Null lists are stored as given and are returned unchanged by the getters.
        this.experiments = experiments;
        this.targetGroups = targetGroups;
        this.remoteVariables = remoteVariables;
        this.sandbox = sandbox;
    }

    @Override
    public List<RoxRemoteConfigurationModel> getRemoteVariables() {
        return this.remoteVariables;
    }

    @Override
    public List<ExperimentModel> getExperiments() {
        return this.experiments;
    }

    @Override
    public List<TargetGroupModel> getTargetGroups() {
        return this.targetGroups;
    }

    @Override
    public boolean isSandbox() {
        return sandbox;
    }
}
