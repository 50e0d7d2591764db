/*
 * Identity mapper that lets ObjectsArchive store and load a raw map unchanged; both directions
 * return the same map instance.
 */
package io.rollout.io;

import java.util.Map;

public class SimpleMapMapper implements ObjectsArchive.ObjectMapper<Map> {

    @Override
    public Map<String, Object> toMap(Map map) {
        return map;
    }

    @Override
    public Map fromMap(Map<String, Object> map) {
        return map;
    }
}
