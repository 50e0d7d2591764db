package io.rollout.client;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The environment of a self-managed server. That server does not hold the signing key, so its
 * responses are not signature-checked.
 */
public class SelfManagedEnvironment implements IEnvironment {
    private final URL serverURL;
    /**
     * Null until setProxyConfig is called; the only field that changes after construction.
     */
    private ProxyConfig proxyConfig;

    public SelfManagedEnvironment(SelfManagedOptions selfManagedOptions) {
        try {
            this.serverURL = new URL(selfManagedOptions.getServerURL());
        } catch (MalformedURLException e) {
            // A malformed URL fails construction at once rather than at the first request.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public URL getServerURL() {
        return serverURL;
    }

    @Override
    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    @Override
    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    @Override
    public String toString() {
        return String.format("SELF_MANAGED (%s)", serverURL);
    }
}
