/*
 * Persists the latest configuration response through an ObjectsArchive under one fixed key and
 * restores it later. It acts as its own mapper, so only the response body survives the round trip.
 */
package io.rollout.configuration;

import io.rollout.io.ObjectsArchive;
import io.rollout.networking.Response;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * cacheConfiguration stores characteristics related to the cache configuration storage
 */
public class CacheConfiguration implements ObjectsArchive.ObjectMapper<Response> {
    public static final String filePath = "io.rollout.configuration";
    private final String cacheKey = "cache_config";

    private ObjectsArchive archive;

    public CacheConfiguration(ObjectsArchive archive) {
        this.archive = archive;
    }

    public Response load() {
        return this.archive.unarchiveObject(this, cacheKey);
    }

    public void update(Response configuration) {
        this.archive.archiveObject(configuration, this, cacheKey);
    }

    @Override
    public Map<String, Object> toMap(Response model) {
        Map<String, Object> map = new HashMap<>();
        map.put("data", model.getData());
        return map;
    }

    @Override
    public Response fromMap(Map<String, Object> map) {
        // The rebuilt response always reports HTTP 200 and passes null as the second argument,
        // whatever the original status was.
        return new Response(HttpURLConnection.HTTP_OK, null, (byte[]) map.get("data"));
    }
}
