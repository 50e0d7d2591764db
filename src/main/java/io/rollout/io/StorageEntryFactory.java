package io.rollout.io;

public interface StorageEntryFactory {
    /**
     * An entry stored under the key in the given directory.
     */
    <T> StorageEntry<T> createEntry(String directory, String key, StorageEntrySerializer<T> serializer);

    /**
     * An archive for a whole directory, for callers that store several keys.
     */
    ObjectsArchive createArchive(String directory);
}
