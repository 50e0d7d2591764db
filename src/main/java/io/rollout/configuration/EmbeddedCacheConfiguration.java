package io.rollout.configuration;

import io.rollout.io.ObjectsArchive;
import io.rollout.networking.Response;

import java.net.HttpURLConnection;

/**
 * A cache that answers the configuration embedded in the app while nothing has been cached.
 */
public class EmbeddedCacheConfiguration extends CacheConfiguration {

    private final byte[] embeddedConfiguration;

    public EmbeddedCacheConfiguration(byte[] embeddedConfiguration, ObjectsArchive archive) {
        super(archive);
        this.embeddedConfiguration = embeddedConfiguration;
    }

    @Override
    public Response load() {
        Response cached = super.load();
        // Any stored response wins; the embedded bytes are only a fallback and are answered as an
        // HTTP 200.
        return cached != null ? cached : new Response(HttpURLConnection.HTTP_OK, null, embeddedConfiguration);
    }
}
