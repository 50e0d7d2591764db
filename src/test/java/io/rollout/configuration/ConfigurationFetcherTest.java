package io.rollout.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.rollout.android.client.RoxOptions;
import io.rollout.android.reporting.AndroidDeviceProperties;
import io.rollout.io.ObjectsArchive;
import io.rollout.networking.Response;
import io.rollout.networking.URLInfo;
import io.rollout.reporting.ErrorReporter;
import io.rollout.security.SignatureVerifier;
import io.rollout.stubs.ConfigurationServer;

import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationFetcherTest {

    private static final String DOCUMENT = "{\"experiments\":[],\"targetGroups\":[{\"_id\":\"%s\",\"condition\":\"true\"}],\"remoteVariables\":[]}";

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private final ConfigurationFetcher.Handler handler = new ConfigurationFetcher.Handler() {
        public void onFetched(ConfigurationContainer container, boolean fromCache) {
            events.add((fromCache ? "cache " : "server ") + container.getConfiguration().getTargetGroups().get(0).getId());
        }

        public void onError(Throwable throwable) {
            events.add(throwable);
        }

        public void onCacheMissed() {
            events.add("missed");
        }
    };
    private AndroidDeviceProperties deviceProperties;
    private ErrorReporter errorReporter;
    private CacheConfiguration cache;
    private Path file;
    private ConfigurationServer server;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        deviceProperties = new AndroidDeviceProperties("key", application, new RoxOptions.Builder().build());
        errorReporter = new ErrorReporter(deviceProperties) {
            @Override
            public void report(String message, Exception exception) {
                reports.add(message);
            }
        };
        cache = new CacheConfiguration(new ObjectsArchive(CacheConfiguration.filePath, application));
        file = Files.createTempFile("fetcher", ".json");
        Files.write(file, String.format(DOCUMENT, "served").getBytes(StandardCharsets.UTF_8));
        server = new ConfigurationServer(file, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private URLInfo url() throws Exception {
        return URLInfo.direct(new URL(server.getURL()), ConfigurationServer.PATH);
    }

    private Object next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    private static Response response(String id) {
        String body = "{\"data\":" + ConfigurationServer.quote(String.format(DOCUMENT, id)) + "}";
        return new Response(200, null, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theCacheIsDeliveredBeforeTheServerOnlyOnTheFirstFetchAndThenUpdated() throws Exception {
        cache.update(response("cached"));
        ConfigurationFetcher fetcher = new ConfigurationFetcher(deviceProperties, null, null, cache, errorReporter);

        fetcher.fetch(url(), handler);
        assertEquals("cache cached", next());
        assertEquals("server served", next());
        fetcher.fetch(url(), handler);
        assertEquals("server served", next());
        assertEquals(String.format(DOCUMENT, "served"), cache.load().getJSONObject().getString("data"));
    }

    @Test
    public void anUnsignedOrMalformedResponseIsRefusedAndNotCached() throws Exception {
        new ConfigurationFetcher(deviceProperties, null, new SignatureVerifier(), cache, errorReporter).fetch(url(), handler);
        assertTrue(next() instanceof SecurityException);
        assertEquals("Security Error while parsing configuration", reports.get(0));
        assertNull(cache.load());

        // An unsigned cached response is refused too, as an error and not a crash of setup.
        cache.update(response("cached"));
        new ConfigurationFetcher(deviceProperties, null, new SignatureVerifier(), cache, errorReporter).fetch(url(), handler);
        assertTrue(next() instanceof SecurityException);

        Files.write(file, "not json".getBytes(StandardCharsets.UTF_8));
        new ConfigurationFetcher(deviceProperties, null, null, new CacheConfiguration(new ObjectsArchive("empty", RuntimeEnvironment.getApplication())), errorReporter)
                .fetch(url(), handler);
        assertTrue(next() instanceof org.json.JSONException);
        assertEquals("Error while parsing configuration", reports.get(1));
        assertTrue(new String(cache.load().getData(), StandardCharsets.UTF_8).contains("cached"));
    }

    @Test
    public void anUnreachableServerIsAnErrorAndAnEmbeddedConfigurationStandsInForAnEmptyCache() throws Exception {
        server.stop();
        byte[] embedded = response("embedded").getData();
        EmbeddedCacheConfiguration embeddedCache = new EmbeddedCacheConfiguration(embedded,
                new ObjectsArchive("embedded", RuntimeEnvironment.getApplication()));
        new ConfigurationFetcher(deviceProperties, null, null, embeddedCache, errorReporter).fetch(url(), handler);
        assertEquals("cache embedded", next());
        assertTrue(next() instanceof ConnectException);
        assertNull(events.poll());

        embeddedCache.update(response("stored"));
        assertTrue(new String(embeddedCache.load().getData(), StandardCharsets.UTF_8).contains("stored"));
    }
}
