/*
 * Holds target groups in memory and finds one by name or id, comparing case-insensitively and
 * returning the first match or null when none matches.
 */
package io.rollout.experiments;

import io.rollout.flags.models.TargetGroupModel;

import java.util.ArrayList;
import java.util.List;

public class TargetGroupsRepository {

    private List<TargetGroupModel> groups;


    public TargetGroupsRepository() {
        this.groups = new ArrayList<>();
    }

    public void addTargetGroup(TargetGroupModel targetGroup) {
        groups.add(targetGroup);
    }

    public void setTargetGroups(List<TargetGroupModel> targetGroups) {
        // Keeps the caller's list object itself, so later addTargetGroup calls add to that list.
        this.groups = targetGroups;
    }

    public  TargetGroupModel getTargetGroupByName(String name) {
        for (TargetGroupModel group : groups) {
            // Called on the argument, so name must be non-null; a group with a null name simply
            // does not match.
            if (name.equalsIgnoreCase(group.getName())) {
                return group;
            }
        }
        return null;
    }

    public  TargetGroupModel getTargetGroupById(String id) {
        for (TargetGroupModel group : groups) {
            if (id.equalsIgnoreCase(group.getId())) {
                return group;
            }
        }
        return null;
    }

    public  List<TargetGroupModel> getAllTargetGroups() {
        return groups;
    }

}
