package io.rollout.io;

/**
 * The archives the core keeps between launches.
 */
public interface Storage {
    /**
     * StorageImpl asks its factory on every call rather than keeping the archive.
     */
    ObjectsArchive getTargetGroupStorage();

    ObjectsArchive getConfigurationStorage();
}
