/*
 * Read-only holder for one experiment's data: name, an optional deployment condition, its feature
 * flags with their values, seed, id, and the archived and sticky flags. Every value is set once in
 * the constructor and only read back through getters.
 */
package io.rollout.flags.models;

import java.util.List;

/**
 * ExperimentModel is a class containing information about the experiment.
 */
public class ExperimentModel {

    private String name;
    private DeploymentConfiguration deploymentConfiguration;
    /**
     * Kept by reference, so changes made to this list by the caller or through getFeatureFlags are
     * seen by every user of this model.
     */
    private List<FeatureFlagModel> featureFlags;
    private String seed;
    private String id;
    private boolean archived;
    private boolean sticky;


    /**
     * deploymentConfiguration may be null; ExperimentModelBuilder passes null when the JSON has no
     * deploymentConfiguration key.
     */
    public ExperimentModel(String name, DeploymentConfiguration deploymentConfiguration, List<FeatureFlagModel> featureFlags, String seed, String id, boolean archived, boolean sticky) {
        this.name = name;
        this.deploymentConfiguration = deploymentConfiguration;
        this.featureFlags = featureFlags;
        this.seed = seed;
        this.id = id;
        this.archived = archived;
        this.sticky = sticky;
    }

    public String getName() {
        return name;
    }

    public DeploymentConfiguration getDeploymentConfiguration() {
        return deploymentConfiguration;
    }

    public List<FeatureFlagModel> getFeatureFlags() {
        return featureFlags;
    }

    public String getSeed() {
        return seed;
    }

    public String getId() {
        return id;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isSticky() {
        return sticky;
    }
}
