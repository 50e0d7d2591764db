/*
 * Turns a configuration JSON document into a LocalConfiguration that holds experiment,
 * target-group and remote-variable models plus a sandbox flag. Callers set either a JSON string or
 * a parsed object and then call build. build parses the three required arrays through per-item
 * model builders. It then asks a test-device parser, given the device properties, whether the
 * device is in sandbox mode.
 */
package io.rollout.configuration;

import io.rollout.configuration.devices.TestDevicesParser;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.ExperimentModelBuilder;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.flags.models.TargetGroupModelBuilder;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationModel;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationModelBuilder;
import io.rollout.reporting.DeviceProperties;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This class is used for building instances of {@link Configuration}
 *
 */

public class ConfigurationBuilder {
    public static final String EXPERIMENTS = "experiments";
    public static final String TARGET_GROUPS = "targetGroups";
    public static final String REMOTE_VARIABLES = "remoteVariables";

    /**
     * These are replaced by new lists on each build call, and the same list objects are handed to
     * the returned configuration.
     */
    private List<ExperimentModel> experiments;
    private List<TargetGroupModel> targetGroups;
    private List<RoxRemoteConfigurationModel> remoteVariables;

    private String jsonString;
    private JSONObject jsonObject;
    private DeviceProperties deviceProperties;

    public ConfigurationBuilder(DeviceProperties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    public ConfigurationBuilder setJsonString(String json) {
        jsonString = json;
        return this;
    }

    public ConfigurationBuilder setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    public LocalConfiguration build() {
        // A JSON object that has been set takes precedence, and the string is parsed only when no
        // object was given.
        JSONObject jsonObj = jsonObject == null ? new JSONObject(jsonString) : jsonObject;

        // getJSONArray throws JSONException when a key is missing or its value is not an array.
        // All three keys must therefore be present even when empty, for example "targetGroups":
        // [].
        JSONArray experimentsJSONArray = jsonObj.getJSONArray(EXPERIMENTS);
        JSONArray targetGroupsJSONArray = jsonObj.getJSONArray(TARGET_GROUPS);
        JSONArray remoteVariablesJSONArray = jsonObj.getJSONArray(REMOTE_VARIABLES);

        // Each builder is reused for every element of its array, and withJsonObject loads the next
        // element before each build.
        ExperimentModelBuilder experimentModelBuilder = new ExperimentModelBuilder();
        TargetGroupModelBuilder targetGroupModelBuilder = new TargetGroupModelBuilder();
        RoxRemoteConfigurationModelBuilder remoteConfigurationModelBuilder = new RoxRemoteConfigurationModelBuilder();

        experiments = new ArrayList<ExperimentModel>();
        targetGroups = new ArrayList<TargetGroupModel>();
        remoteVariables = new ArrayList<RoxRemoteConfigurationModel>();

        for (int i = 0; i < remoteVariablesJSONArray.length(); i++) {
            // Each array element must be a JSON object, or the cast fails with ClassCastException.
            RoxRemoteConfigurationModel remoteVariable =
                    remoteConfigurationModelBuilder.withJsonObject((JSONObject) remoteVariablesJSONArray.get(i))
                            .build();
            remoteVariables.add(remoteVariable);
        }

        for (int i = 0; i < experimentsJSONArray.length(); i++) {
            ExperimentModel experiment =
                    experimentModelBuilder.withJsonObject((JSONObject) experimentsJSONArray.get(i))
                            .build();
            experiments.add(experiment);
        }

        for (int i = 0; i < targetGroupsJSONArray.length(); i++) {
            TargetGroupModel targetGroup =
                    targetGroupModelBuilder.withJsonObject((JSONObject) targetGroupsJSONArray.get(i))
                            .build();
            targetGroups.add(targetGroup);
        }

        // Sandbox status is derived from the whole document and the device properties, not from
        // the parsed models.
        TestDevicesParser testDevicesParser = new TestDevicesParser(jsonObj, deviceProperties);

        return new LocalConfiguration(experiments, targetGroups, remoteVariables, testDevicesParser.isSandbox());
    }
}
