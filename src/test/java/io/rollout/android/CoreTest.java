/*
 * Robolectric tests that drive the Rox Android client end to end against a local
 * ConfigurationServer, which serves a JSON file written by RoxTestSupport. Most tests register the
 * shared Flags container under their own namespace and serve a document whose conditions use the
 * parser's operators with property(). They then set up Rox and wait on the fetched handler until a
 * configuration arrives. Rox, the global context, the error handler and the embedded configuration
 * are static, so tearDown resets them and stops the server to keep the tests from affecting one
 * another.
 */
package io.rollout.android;

import static io.rollout.android.RoxTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.util.Base64;

import io.rollout.android.client.RoxDynamicAPI;
import io.rollout.android.client.RoxOptions;
import io.rollout.client.Core;
import io.rollout.client.Environment;
import io.rollout.client.ProxyConfig;
import io.rollout.client.SelfManagedOptions;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.flags.Freeze;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxString;
import io.rollout.logging.Logger;
import io.rollout.models.ReportingValue;
import io.rollout.stubs.ConfigurationServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * color freezes until the app returns to the foreground, while control gets the same
     * configured value without freezing, so comparing the two shows when a freeze holds. All flags
     * fall back to these defaults when there is no configuration.
     */
    public static class Flags extends RoxContainer {
        public final RoxString color = new RoxString("red", new String[]{"blue", "green"}, Freeze.UntilForeground);
        public final RoxString control = new RoxString("red");
        public final RoxFlag gold = new RoxFlag(false);
        public final RoxString plan = new RoxString("none");
        public final RoxFlag vip = new RoxFlag(false);
        public final RoxFlag android = new RoxFlag(false);
    }

    private final Flags flags = new Flags();
    private ConfigurationServer server;
    /**
     * Collects each fetched-handler call; setup compares its size to detect a new fetch.
     */
    private final List<Object> fetched = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Shutdown comes first, then the static settings are cleared, so the next test starts
        // unconfigured.
        Rox.shutdown();
        Rox.setGlobalContext(null);
        Rox.setUserspaceUnhandledErrorHandler(null);
        BuildConfig.ROX_EMBEDDED_CONFIGURATION = null;
        if (server != null) server.stop();
    }

    /**
     * gold is true when coreTier is gold, plan chooses pro or free through ifThen, vip reads
     * coreVip, and android depends on the device properties rox.platform and rox.screen_width.
     */
    private String document(String namespace, String color) {
        return RoxTestSupport.document("", "",
                namespace + ".color", color,
                namespace + ".control", color,
                namespace + ".gold", "eq(property(\"coreTier\"), \"gold\")",
                namespace + ".plan", "ifThen(eq(property(\"plan\"), \"pro\"), \"pro\", \"free\")",
                namespace + ".vip", "property(\"coreVip\")",
                namespace + ".android", "and(eq(property(\"rox.platform\"), \"Android\"), gt(property(\"rox.screen_width\"), 0))");
    }

    /**
     * Registration happens before serving. The file is returned so a test can rewrite it and fetch
     * again.
     */
    private Path serve(String namespace, String color) throws Exception {
        Rox.register(namespace, flags);
        Path file = RoxTestSupport.write(Files.createTempFile("core", ".json"), document(namespace, color));
        server = new ConfigurationServer(file, 0);
        return file;
    }

    private RoxOptions.Builder options(String url) {
        return new RoxOptions.Builder()
                .withSelfManagedOptions(new SelfManagedOptions(url))
                .withConfigurationFetchedHandler(fetched::add);
    }

    private void setup(RoxOptions.Builder options) throws Exception {
        // The size is taken before setup so the await waits for this setup's fetch and not an
        // earlier one.
        int before = fetched.size();
        Rox.setup(RoxTestSupport.application(), "key", options.build());
        await(() -> fetched.size() > before);
    }

    @Test
    public void withoutAKeySetupDoesNothingAndTheManifestCanGiveKeyAndEnvironment() throws Exception {
        serve("manifest", "\"blue\"");
        Application application = RoxTestSupport.application();
        // With no key from the call or the manifest, both setups leave Core without a client.
        Rox.setup(application, null, options(server.getURL()).build());
        assertNull(Core.getInstance().getClient());
        Rox.setup(application);
        assertNull(Core.getInstance().getClient());

        Bundle metaData = new Bundle();
        metaData.putString("rox.apiKey", "manifest-key");
        metaData.putString("rox.environment", "QA");
        // Puts metadata into the shadowed package info, where AndroidSettings reads the key and
        // environment; a key passed directly wins over the manifest's.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
        AndroidSettings settings = new AndroidSettings(application, null, null, null);
        assertEquals("manifest-key", settings.getRoxKey());
        assertEquals(Environment.QA, settings.getRolloutEnvironment());
        assertEquals("call-key", new AndroidSettings(application, "call-key", null, null).getRoxKey());

        // Now the manifest supplies the key, so a null key is enough to fetch.
        Rox.setup(application, null, options(server.getURL()).build());
        await(() -> !fetched.isEmpty());
        assertEquals("blue", flags.control.getValue());
    }

    @Test
    public void fetchAndForegroundApplyAChangedConfiguration() throws Exception {
        Path file = serve("fg", "\"blue\"");
        setup(options(server.getURL()));
        // This first read freezes color at blue.
        await(() -> flags.color.getValue().equals("blue"));

        RoxTestSupport.write(file, document("fg", "\"green\""));
        // control follows the new configuration to green while the frozen color stays blue.
        Rox.fetch();
        await(() -> flags.control.getValue().equals("green"));
        assertEquals("blue", flags.color.getValue());

        RoxTestSupport.write(file, document("fg", "\"red\""));
        Application application = RoxTestSupport.application();
        // Hiding the UI and then starting an activity brings the app back to the foreground, which
        // unfreezes color and applies the red configuration.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> flags.control.getValue().equals("red"));
        assertEquals("red", flags.color.getValue());
    }

    @Test
    public void dynamicApiCreatesFlagsOnFirstUse() throws Exception {
        // An empty container still registers the dyn namespace; the dynamic API then creates the
        // flags.
        Rox.register("dyn", new RoxContainer() {});
        server = RoxTestSupport.serve(RoxTestSupport.document("", "", "dyn.greeting", "\"hello\"", "dyn.count", "5"));
        setup(options(server.getURL()));

        assertEquals("hello", Rox.dynamicAPI().value("dyn.greeting", "hi", null));
        // The first value call created and registered a RoxString under that name.
        assertTrue(Core.getFeatureFlagsRepository().getFeatureFlagByName("dyn.greeting") instanceof RoxString);
        RoxDynamicAPI api = new RoxDynamicAPI(Rox.dynamicAPI());
        assertEquals(5, api.getInt("dyn.count", 1));
        // Names missing from the configuration answer the given defaults.
        assertEquals(2.5, api.getDouble("dyn.ratio", 2.5), 0);
        assertTrue(api.isEnabled("dyn.enabled", true));
        assertEquals("b", api.value("dyn.choice", "b", new String[]{"a", "b"}));
        // A name taken by a flag of another type answers the default.
        assertEquals("x", api.getString("dyn.count", "x"));
    }

    @Test
    public void propertiesAndContextsDecideConditions() throws Exception {
        serve("props", "\"blue\"");
        // coreTier is a fixed property, coreVip is computed from the evaluation's context, and the
        // global context answers plan as pro.
        Rox.setCustomStringProperty("coreTier", "gold");
        Rox.setCustomComputedBooleanProperty("coreVip", (Context context) -> "ann".equals(context.get("user")));
        Rox.setGlobalContext(key -> "plan".equals(key) ? "pro" : null);
        setup(options(server.getURL()));

        assertTrue(flags.gold.getValue());
        assertTrue(flags.android.getValue());
        assertEquals("pro", flags.plan.getValue());
        // A per-call context answering plan as basic makes eq false, so ifThen picks free.
        assertEquals("free", flags.plan.getValue(key -> "plan".equals(key) ? "basic" : null));
        assertTrue(flags.vip.getValue(key -> "user".equals(key) ? "ann" : null));
        // Without a per-call context the global context has no user, so coreVip is false.
        assertFalse(flags.vip.getValue());
        // Properties are read at each evaluation, so changing coreTier changes gold at once.
        Rox.setCustomStringProperty("coreTier", "silver");
        assertFalse(flags.gold.getValue());
    }

    @Test
    public void impressionsOnReadsAndAppExceptionsReachTheHandler() throws Exception {
        serve("imp", "\"blue\"");
        List<ReportingValue> impressions = new CopyOnWriteArrayList<>();
        List<String> experiments = new CopyOnWriteArrayList<>();
        List<Exception> errors = new CopyOnWriteArrayList<>();
        Rox.setUserspaceUnhandledErrorHandler(errors::add);
        // The handler throws after recording; the flag still returns its value and the exception
        // reaches the user-space handler.
        setup(options(server.getURL()).withImpressionHandler((value, experiment) -> {
            impressions.add(value);
            experiments.add(experiment.getName() + (experiment.isEnabled() ? " enabled" : ""));
            throw new IllegalStateException("from the impression handler");
        }));

        assertEquals("blue", flags.control.getValue());
        assertEquals(1, impressions.size());
        assertEquals("imp.control", impressions.get(0).getName());
        assertEquals("blue", impressions.get(0).getValue());
        assertEquals("experiment 2 enabled", experiments.get(0));
        assertEquals("from the impression handler", errors.get(0).getMessage());
        // Peeking reports no impression, so the count stays at 1.
        flags.control.peekCurrentValue();
        flags.control.peekOriginalValue();
        assertEquals(1, impressions.size());

        // The property operator catches this exception and reports it. It yields undefined, so eq
        // with gold is false.
        Rox.setCustomComputedStringProperty("coreTier", () -> {
            throw new IllegalStateException("from a property");
        });
        assertFalse(flags.gold.getValue());
        assertTrue(errors.stream().anyMatch(e -> "from a property".equals(e.getMessage())));
    }

    @Test
    public void offlineTheCachedConfigurationIsApplied() throws Exception {
        serve("cached", "\"blue\"");
        setup(options(server.getURL()));
        // After shutdown the flag is back to its default. With the server stopped, the next setup
        // can only apply the configuration cached by the earlier fetch, and blue shows at once.
        Rox.shutdown();
        assertEquals("red", flags.control.getValue());
        server.stop();

        Rox.setup(RoxTestSupport.application(), "key", options(server.getURL()).build());
        assertEquals("blue", flags.control.getValue());
    }

    @Test
    public void offlineWithNothingCachedTheEmbeddedConfigurationIsApplied() throws Exception {
        serve("embedded", "\"green\"");
        // The embedded configuration is a response wrapping the document under data,
        // Base64-encoded with flags 0 (DEFAULT). The stopped server held green, so blue proves the
        // embedded copy was applied.
        String response = "{\"data\":" + ConfigurationServer.quote(document("embedded", "\"blue\"")) + "}";
        BuildConfig.ROX_EMBEDDED_CONFIGURATION = Base64.encodeToString(response.getBytes(StandardCharsets.UTF_8), 0);
        server.stop();

        Rox.setup(RoxTestSupport.application(), "key", options(server.getURL()).build());
        assertEquals("blue", flags.control.getValue());
    }

    @Test
    public void requestsGoThroughTheGivenProxy() throws Exception {
        serve("proxied", "\"blue\"");
        // The host does not resolve: only the proxy, the stand-in server, can answer.
        setup(options("http://config.invalid").withProxy(new ProxyConfig("127.0.0.1", server.getPort())));
        // Blue can only have come through the proxy.
        assertEquals("blue", flags.control.getValue());
    }

    @Test
    public void verboseLevelAndCustomLoggerTakeEffectAndShutdownStops() throws Exception {
        serve("logs", "\"blue\"");
        // At debug level the client logs to the Android log under the tag io.rollout.
        setup(options(server.getURL()).withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_DEBUG));
        assertTrue(ShadowLog.getLogsForTag("io.rollout").stream().anyMatch(log -> log.msg.startsWith("Rox: setup with")));
        Rox.shutdown();
        // Shutdown drops the client, and flags return to their defaults.
        assertNull(Core.getInstance().getClient());
        assertEquals("red", flags.control.getValue());

        ShadowLog.clear();
        List<String> messages = new CopyOnWriteArrayList<>();
        // Collects every message so the test can check that output went to this logger.
        Logger logger = new Logger() {
            public void debug(String message) { messages.add(message); }
            public void debug(String message, Throwable e) { messages.add(message); }
            public void warn(String message) { messages.add(message); }
            public void warn(String message, Throwable e) { messages.add(message); }
            public void error(String message) { messages.add(message); }
            public void error(String message, Throwable e) { messages.add(message); }
        };
        setup(options(server.getURL()).withLogger(logger));
        assertNotNull(Core.getInstance().getClient());
        assertEquals("blue", flags.control.getValue());
        assertTrue(messages.stream().anyMatch(message -> message.startsWith("Rox: setup with")));
        // With a custom logger nothing is written to the Android log.
        assertTrue(ShadowLog.getLogsForTag("io.rollout").isEmpty());
    }
}
