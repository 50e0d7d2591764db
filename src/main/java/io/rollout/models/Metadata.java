/*
 * Groups the experiments, target groups, flags and remote variables into one object passed around
 * together. The lists are stored as given and handed back by the getters without copying, so any
 * change to them is shared with whoever built the Metadata.
 */
package io.rollout.models;

import io.rollout.flags.RoxStringBase;
import io.rollout.remoteconfiguration.RoxRemoteConfiguration;

import java.util.List;

public class Metadata {

    private List<Experiment> experiments;
    private List<TargetGroup> targetGroups;
	private List<RoxStringBase> flags;
	private List<RoxRemoteConfiguration> remoteVariables;

    public Metadata(List<Experiment> experiments, List<TargetGroup> targetGroups, List<RoxStringBase> flags, List<RoxRemoteConfiguration> remoteVariables) {
        this.experiments = experiments;
        this.targetGroups = targetGroups;
		this.flags = flags;
		this.remoteVariables = remoteVariables;
    }

    public List<Experiment> getExperiments() {
		return this.experiments;
	}

    public List<TargetGroup> getTargetGroups() {
        return this.targetGroups;
    }

    public List<RoxStringBase> getFlags() {
        return this.flags;
    }

    public List<RoxRemoteConfiguration> getRemoteVariables() {
        return this.remoteVariables;
    }
}
