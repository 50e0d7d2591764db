/*
 * Builds storage backed by files under one cache path. Each entry gets an ObjectsArchive for its
 * directory and a mapper that wraps the serialized value in a one-key map under "value" for
 * archiving and unwraps it on reading; read, write and remove all go through that archive under
 * the entry's key.
 */
package io.rollout.io;

import java.util.HashMap;
import java.util.Map;

/**
 * Entries and archives in files under the cache path, written by {@link ObjectsArchive}.
 */
public class FileStorageEntryFactory implements StorageEntryFactory {
    private final String cachePath;

    public FileStorageEntryFactory(String cachePath) {
        this.cachePath = cachePath;
    }

    @Override
    public ObjectsArchive createArchive(String directory) {
        return new ObjectsArchive(directory, cachePath);
    }

    @Override
    public <T> StorageEntry<T> createEntry(String directory, final String key, final StorageEntrySerializer<T> serializer) {
        // The archive is made once per entry and shared by its three methods.
        final ObjectsArchive archive = createArchive(directory);
        final ObjectsArchive.ObjectMapper<T> mapper = new ObjectsArchive.ObjectMapper<T>() {
            @Override
            public T fromMap(Map<String, Object> map) {
                // A stored map without a "value" key hands null to the serializer.
                return serializer.deserialize(map.get("value"));
            }

            @Override
            public Map<String, Object> toMap(T value) {
                // The map holds only the one "value" key, so the archive stores the serialized
                // form of the value and nothing else.
                Map<String, Object> map = new HashMap<>();
                map.put("value", serializer.serialize(value));
                return map;
            }
        };
        return new StorageEntry<T>() {
            @Override
            public T read() {
                return archive.unarchiveObject(mapper, key);
            }

            @Override
            public void write(T value) {
                archive.archiveObject(value, mapper, key);
            }

            @Override
            public void remove() {
                archive.removeArchivedObject(key);
            }
        };
    }
}
