/*
 * Builds a TargetGroupModel either from JSON, given as a non-empty string or as a JSONObject, or
 * from values set through the with-methods, checked in that order by build. The JSON path never
 * fails on a missing key: each absent field becomes an empty string.
 */
package io.rollout.flags.models;

import org.json.JSONObject;

public class TargetGroupModelBuilder {

    private String name;
    private String seed;
    private String condition;
    private String id;
    private JSONObject jsonObject;
    private String jsonString;


    public TargetGroupModelBuilder withJsonObject(JSONObject json) {
        this.jsonObject = json;
        return this;
    }

    public TargetGroupModelBuilder withJsonString(String jsonString) {
        this.jsonString = jsonString;
        return this;
    }

    public TargetGroupModelBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public TargetGroupModelBuilder withSeed(String seed) {
        this.seed = seed;
        return this;
    }

    public TargetGroupModelBuilder withCondition(String condition) {
        this.condition = condition;
        return this;
    }

    public TargetGroupModelBuilder withId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Each of name, seed, condition and _id falls back to "" when absent. For example
     * {"name":"beta"} gives name "beta" and empty seed, condition and id.
     */
    private TargetGroupModel buildFromJsonObject(final JSONObject json) {
        return new TargetGroupModel(
                json.has("name") ? json.getString("name") : "",
                json.has("seed") ? json.getString("seed") : "",
                json.has("condition") ? json.getString("condition") : "",
                json.has("_id") ? json.getString("_id") : "");
    }

    public TargetGroupModel build() {
        TargetGroupModel targetGroupModel;

        // An empty jsonString is treated like no string and falls through to jsonObject; the field
        // path keeps unset values as null, unlike the JSON path's empty strings.
        if (jsonString != null && !jsonString.isEmpty()) {
            targetGroupModel = buildFromJsonObject(new JSONObject(jsonString));
        } else if (jsonObject != null) {
            targetGroupModel = buildFromJsonObject(jsonObject);
        } else {
            targetGroupModel = new TargetGroupModel(this.name, this.seed, this.condition, this.id);
        }
        return targetGroupModel;
    }

}
