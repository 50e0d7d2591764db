/*
 * Builds an ExperimentModel from one of three sources, checked in a fixed order by build: a
 * non-empty JSON string, then a JSONObject, then the values set through the with-methods. The JSON
 * path reads the experiment's fields and its feature flag array, turning each entry into a
 * FeatureFlagModel, and ignores any values set through the other with-methods.
 */
package io.rollout.flags.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentModelBuilder {


    private String name;
    private DeploymentConfiguration deploymentConfiguration;
    private List<FeatureFlagModel> featureFlags;
    private String id;
    private String seed;
    private boolean archived;
    private boolean sticky;
    private JSONObject jsonObject;
    private String jsonString;


    public ExperimentModelBuilder withJsonObject(JSONObject json) {
        this.jsonObject = json;
        return this;
    }

    public ExperimentModelBuilder withJsonString(String jsonString) {
        this.jsonString = jsonString;
        return this;
    }

    public ExperimentModelBuilder withName(final String name) {
        this.name = name;
        return this;
    }

    public ExperimentModelBuilder withDeploymentConfiguration(DeploymentConfiguration deploymentConfiguration) {
        this.deploymentConfiguration = deploymentConfiguration;
        return this;
    }

    public ExperimentModelBuilder withFeatureFlags(List<FeatureFlagModel> featureFlags) {
        this.featureFlags = featureFlags;
        return this;
    }

    public ExperimentModelBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public ExperimentModelBuilder withSeed(String seed) {
        this.seed = seed;
        return this;
    }

    public ExperimentModelBuilder withArchived(boolean archived) {
        this.archived = archived;
        return this;
    }

    public ExperimentModelBuilder withSticky(boolean sticky) {
        this.sticky = sticky;
        return this;
    }

    /**
     * Required keys are featureFlags, archived, name, seed and _id; a missing one makes org.json
     * throw JSONException. Only deploymentConfiguration and sticky are optional.
     */
    private ExperimentModel buildFromJsonObject(JSONObject json) {


        DeploymentConfiguration deploymentConfiguration = null;
        // When deploymentConfiguration is present it must itself contain a string condition, or
        // getString throws.
        if (json.has("deploymentConfiguration")) {
            deploymentConfiguration = new DeploymentConfigurationBuilder().withCondition(
                    json.getJSONObject("deploymentConfiguration").getString("condition")).build();
        }


        //FeatureFlags
        final FeatureFlagModelBuilder featureFlagModelBuilder = new FeatureFlagModelBuilder();

        // One builder is reused for every flag; this works because both name and value are set
        // again before each build, so no value leaks from the previous entry.
        final JSONArray featureFlagsArray = json.getJSONArray("featureFlags");
        List<FeatureFlagModel> featureFlagModelList = new ArrayList<>();

        for (int i = 0; i < featureFlagsArray.length(); i++) {
            // Each array element must be a JSON object; any other element type makes this cast
            // throw ClassCastException.
            final JSONObject item = (JSONObject) featureFlagsArray.get(i);
            String name = item.getString("name");
            boolean value = item.getBoolean("value");
            FeatureFlagModel featureFlagModel = featureFlagModelBuilder.withName(name).withValue(value).build();
            featureFlagModelList.add(featureFlagModel);
        }


        final boolean archived = json.getBoolean("archived");
        // Short-circuit keeps getBoolean from throwing on a missing key, so an absent sticky
        // defaults to false, while an absent archived throws.
        final boolean sticky = json.has("sticky") && json.getBoolean("sticky");

        return new ExperimentModel(json.getString("name"), deploymentConfiguration, featureFlagModelList, json.getString("seed"), json.getString("_id"), archived, sticky);

    }

    /**
     * A non-empty jsonString wins over jsonObject, and both win over the field values; an empty
     * string falls through to jsonObject. On the field path, unset values stay null or false,
     * including a null feature flag list.
     */
    public ExperimentModel build() {

        ExperimentModel experimentModel;

        if(jsonString!=null && !jsonString.isEmpty()){
            experimentModel = buildFromJsonObject(new JSONObject(jsonString));
        }else if(jsonObject!=null){
            experimentModel = buildFromJsonObject(jsonObject);
        }else{
            experimentModel = new ExperimentModel(this.name, this.deploymentConfiguration, this.featureFlags, this.seed, this.id, this.archived, this.sticky);
        }

        return experimentModel;
    }


}
