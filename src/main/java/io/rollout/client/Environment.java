/*
 * A fixed set of deployment targets, each bundling a server, an analytics and a cache-miss URL.
 * The URL strings are parsed once, when the enum constants are initialised. An optional proxy
 * setting can be attached to each constant afterwards.
 */
package io.rollout.client;

import java.net.MalformedURLException;
import java.net.URL;

public enum Environment implements IEnvironment {

    ANDROID_LOCAL(
            "https://10.0.2.2:9000",
            "https://localhost.vendor.example:8080",
            "https://s3.amazonaws.com/conf.vendor.example/v1/development"),

    LOCAL(
            "https://localhost.vendor.example:9000",
            "https://localhost.vendor.example:8080",
            "https://s3.amazonaws.com/conf.vendor.example/v1/development"),

    QA(
            "https://qax.vendor.example",
            "https://qaanalytic.vendor.example",
            "https://s3.amazonaws.com/conf.vendor.example/v1/qa"
    ),

    PRODUCTION(
            "https://x-api.vendor.example",
            "https://analytic.vendor.example",
            "https://s3.amazonaws.com/conf.vendor.example/v1/production");

    private final URL serverURL;
    private final URL analyticsURL;
    private final URL cacheMissURL;
    /**
     * Unlike the URLs, this field is mutable and starts null. Enum constants are singletons, so a
     * value set here is seen by every user of that constant.
     */
    private ProxyConfig proxyConfig;

    Environment(String serverURLString, String analyticsURLString, String cacheMissURLString) {
        try {
            this.serverURL = new URL(serverURLString);
            this.analyticsURL = new URL(analyticsURLString);
            this.cacheMissURL = new URL(cacheMissURLString);
        } catch (MalformedURLException e) {
            // A malformed literal surfaces as an unchecked exception while the enum class
            // initialises, which leaves every constant unusable.
            throw new RuntimeException(e);
        }
    }

    @Override
    public URL getServerURL() {
        return serverURL;
    }

    public URL getAnalyticsURL() {
        return analyticsURL;
    }

    public URL getCacheMissURL() {
        return cacheMissURL;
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
        // Renders as the constant name followed by its server URL in parentheses, for example "QA
        // (<server URL>)".
        return String.format("%s (%s)", name(), getServerURL());
    }
}
