package io.rollout.client;

import io.rollout.android.SyncCompletionHandler;

/**
 * Told, with the metadata of the configuration, each time one is fetched from the server and applied.
 */
public interface ConfigurationFetchedHandler extends SyncCompletionHandler {
}
