package io.rollout.client;

/**
 * An HTTP proxy that the SDK's requests go through.
 */
public class ProxyConfig {
    private final String host;
    private final int port;

    /**
     * Immutable once built; host and port are stored exactly as passed in.
     */
    public ProxyConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
