package io.rollout.android;

import io.rollout.models.Metadata;

/**
 * Completion handler for sync operation.
 */
public interface SyncCompletionHandler {
    /**
     * Sync operation complete.
     * @param metadata metadata
     */
    void onSyncCompletion(Metadata metadata);
}
