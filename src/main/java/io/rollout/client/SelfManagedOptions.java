package io.rollout.client;

/**
 * Points the SDK at a configuration server that the app's owner runs, such as "http://127.0.0.1:8080".
 */
public class SelfManagedOptions {
    private final String serverURL;

    /**
     * Kept as text; SelfManagedEnvironment parses it and rejects a malformed value.
     */
    public SelfManagedOptions(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getServerURL() {
        return serverURL;
    }
}
