/*
 * Gives the core its two archives by asking the entry factory for one under the target-group file
 * path and one under the configuration-cache file path. Each getter asks the factory again on
 * every call rather than keeping an archive.
 */
package io.rollout.io;

import io.rollout.configuration.CacheConfiguration;
import io.rollout.experiments.TargetGroupLinkArchiver;

public class StorageImpl implements Storage {
    private final StorageEntryFactory storageEntryFactory;

    public StorageImpl(StorageEntryFactory storageEntryFactory) {
        this.storageEntryFactory = storageEntryFactory;
    }

    @Override
    public ObjectsArchive getTargetGroupStorage() {
        return storageEntryFactory.createArchive(TargetGroupLinkArchiver.filePath);
    }

    @Override
    public ObjectsArchive getConfigurationStorage() {
        return storageEntryFactory.createArchive(CacheConfiguration.filePath);
    }
}
