/*
 * Holds a target group's name, seed, condition and id exactly as given to the constructor; the
 * fields have no setters, so they keep those values, nulls included, for the object's lifetime.
 */
package io.rollout.flags.models;

/**
 * TargetGroupModel is a class containing information about a target group.
 */
public class TargetGroupModel {

    private String name;
    private String seed;
    private String condition;
    private String id;

    public TargetGroupModel(String name, String seed, String condition, String id) {
        this.name = name;
        this.seed = seed;
        this.condition = condition;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getSeed() {
        return seed;
    }

    public String getCondition() {
        return condition;
    }

    public String getId() {
        return id;
    }
}
