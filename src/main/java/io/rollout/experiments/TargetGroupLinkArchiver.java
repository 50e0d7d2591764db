/*
 * Persists the target group ids linked to this device in an object archive under a single key and
 * answers whether an id is linked. The list is loaded in the constructor; when nothing is stored,
 * an empty list is created and written back immediately. Each addition saves the whole list again.
 */
package io.rollout.experiments;

import io.rollout.io.ObjectsArchive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TargetGroupLinkArchiver implements ObjectsArchive.ObjectMapper<List<String>> {

    public static final String filePath = "io.rollout.targetGroupLinks";
    private final String storageKey = "target_group_links";
    private ObjectsArchive archive;
    List<String> links;

    public TargetGroupLinkArchiver(ObjectsArchive archive) {
        this.archive = archive;
        this.links = archive.unarchiveObject(this, storageKey);
        if (links == null) {
            links = new ArrayList<>();
            save();
        }
    }

    public void addTargetGroupLink(String id) {
        // Duplicates are not checked, so adding an id twice stores it twice.
        this.links.add(id);
        save();
    }

    public boolean isTargetGroupLinkPairedWith(String id) {
        return links.contains(id);
    }

    private void save() {
        this.archive.archiveObject(links, this, storageKey);
    }

    @Override
    public Map<String, Object> toMap(List<String> list) {
        Map<String, Object> map = new HashMap<>();
        map.put("list", list);
        return map;
    }

    @Override
    public List<String> fromMap(Map<String, Object> map) {
        // Reads back the list that toMap stored under "list"; the cast is unchecked.
        return (List<String>) map.get("list");
    }

}
