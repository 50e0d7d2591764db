package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationModel;

import java.util.List;

/**
 * Configuration is an interface that represents the configuration of experiments, targetGroups
 * and remoteVariables, and whether it is a sandbox configuration.
 */
public interface Configuration {

    List<ExperimentModel> getExperiments();

    List<TargetGroupModel> getTargetGroups();

    List<RoxRemoteConfigurationModel> getRemoteVariables();

    /**
     * True when the configuration is meant for test devices rather than general use.
     */
    boolean isSandbox();
}
