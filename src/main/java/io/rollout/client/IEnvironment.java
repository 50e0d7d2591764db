package io.rollout.client;

import java.net.URL;

/**
 * Where the configuration is fetched from, and through which proxy.
 */
public interface IEnvironment {
    URL getServerURL();

    ProxyConfig getProxyConfig();

    /**
     * The proxy may be set after construction. Core reads it at each call.
     */
    void setProxyConfig(ProxyConfig proxyConfig);
}
