package io.rollout.configuration;

import io.rollout.logging.RoxLogger;
import io.rollout.networking.RESTClient;
import io.rollout.networking.Request;
import io.rollout.networking.RequestBuilder;
import io.rollout.networking.RequestError;
import io.rollout.networking.Response;
import io.rollout.networking.URLInfo;
import io.rollout.reporting.DeviceAnalytics;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.security.SignatureVerifier;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;

/**
 * ConfigurationFetcher makes a network request, parses and manages the cache of ConfigurationContainer.
 */
public class ConfigurationFetcher {

    /**
     * A callback interface that uses to return a ConfigurationContainer.
     * An instance of it is passed to {@link ConfigurationFetcher#fetch(URLInfo, Handler)}.
     */
    public interface Handler {
        void onFetched(ConfigurationContainer configurationContainer, boolean fromCache);

        void onError(Throwable throwable);

        void onCacheMissed();
    }

    private DeviceProperties deviceProperties;
    private SignatureVerifier signatureVerifier;
    private DeviceAnalytics deviceAnalytics;
    private CacheConfiguration cacheConfiguration;
    private ErrorReporter errorReporter;

    /**
     * Ensures the cache is read at most once for the lifetime of this fetcher.
     */
    private boolean cacheLoadPending = true;

    public ConfigurationFetcher(DeviceProperties deviceProperties,
                                DeviceAnalytics deviceAnalytics,
                                SignatureVerifier signatureVerifier,
                                CacheConfiguration cacheConfiguration,
                                ErrorReporter errorReporter) {

        this.deviceProperties = deviceProperties;
        this.deviceAnalytics = deviceAnalytics;
        this.signatureVerifier = signatureVerifier;
        this.cacheConfiguration = cacheConfiguration;
        this.errorReporter = errorReporter;
    }

    public void fetch(URLInfo urlInfo, Handler handler) {
        try {
            // The cached configuration is delivered before the network request, so the handler may
            // get onFetched twice: first from cache, then fresh.
            loadFromCache(handler);
            RoxLogger.getLogger().info(String.format("%s %s", "Getting configuration from: ", urlInfo.getUrl().toString()));
            requestConfiguration(urlInfo, handler);
        } catch (UnsupportedEncodingException e) {
            handler.onError(e);
        } catch (MalformedURLException e) {
            handler.onError(e);
        } catch (JSONException e) {
            handler.onError(e);
        } catch (SecurityException e) {
            handler.onError(e);
        }
    }

    /*
     * On the first call only, try to load the configuration from cache.
     *
     * If there was a previous stored configuration,
     * call to {@link ConfigurationFetcher.Handler#onFetched(ConfigurationContainer, boolean)} with configurationContainer
     */
    private void loadFromCache(final Handler handler) throws MalformedURLException {
        // The flag is cleared before loading, so a failed cache read is not retried.
        if (cacheLoadPending) {
            cacheLoadPending = false;
            Response response = cacheConfiguration.load();
            if(response != null) {
                ConfigurationContainer config = new ConfigurationContainerFactory(response, deviceProperties, signatureVerifier).build();
                handler.onFetched(config, true);
            }
        }
    }

    /*
     * Performs a request to the server, with the device properties as query parameters.
     *
     * If the URL is a cache URL and the configuration is not found there,
     * call to {@link ConfigurationFetcher.Handler#onCacheMissed()}.
     *
     * If the configuration be downloaded correctly from server, it is cached and
     * call to {@link ConfigurationFetcher.Handler#onFetched(ConfigurationContainer, boolean)} with configurationContainer
     */
    private void requestConfiguration(final URLInfo urlInfo, final Handler handler) throws UnsupportedEncodingException {

        RESTClient configurationClient = new RESTClient(urlInfo.getUrl());

        RequestBuilder builder = new RequestBuilder()
                .withMethod(Request.Method.GET)
                .withPath(urlInfo.getPath())
                .withQueryParameters(deviceProperties.getAllProperties());


        // The callback runs on whatever thread RESTClient uses. The handler must not assume it is
        // called on the thread that called fetch.
        configurationClient.performAsyncRequest(builder.build(), new Request.Handler() {
            @Override
            public void onResponse(Response response) {
                ConfigurationContainer container;
                try {
                    RoxLogger.getLogger().info(String.format("%s %s", "Received configuration: ", response.getString()));
                    container = new ConfigurationContainerFactory(response,
                            deviceProperties,
                            signatureVerifier).build();
                    // Only a response that builds a valid container is cached, so a response that
                    // fails parsing or the signature check never replaces the stored one.
                    cacheConfiguration.update(response);
                    handler.onFetched(container, false);
                } catch (JSONException e) {
                    errorReporter.report("Error while parsing configuration", e);
                    handler.onError(e);
                } catch (SecurityException e) {
                    errorReporter.report("Security Error while parsing configuration", e);
                    handler.onError(e);
                } catch (MalformedURLException e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(RequestError requestError, Response response) {
                // A missing file is treated as a cache miss only for cache URLs. For a server URL
                // it is reported as an ordinary error.
                if (requestError.getThrowable() instanceof FileNotFoundException && urlInfo.isFromCache()) {
                    handler.onCacheMissed();
                } else {
                    handler.onError(requestError.getThrowable());
                }
            }
        });
    }
}
