package io.rollout.android;

import static io.rollout.android.RoxTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.rollout.android.client.RoxOptions;
import io.rollout.client.SelfManagedOptions;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.Freeze;
import io.rollout.flags.RoxDouble;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;
import io.rollout.models.Metadata;
import io.rollout.remoteconfiguration.RoxRemoteConfiguration;
import io.rollout.stubs.ConfigurationServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoxSetupTest {

    public static class Container extends RoxContainer {
        public final RoxFlag enabled = new RoxFlag(false);
        public final RoxString color = new RoxString("red", new String[]{"red", "blue"}, Freeze.UntilLaunch);
        public final RoxInt size = new RoxInt(1);
        public final RoxDouble ratio = new RoxDouble(0.5);
        public final RoxRemoteConfiguration<String> title = new RoxRemoteConfiguration<String>("plain", RoxRemoteConfiguration.Type.STRING) {};
    }

    private ConfigurationServer server;

    @After
    public void tearDown() {
        Rox.shutdown();
        if (server != null) server.stop();
    }

    @Test
    public void setupAppliesTheServedConfiguration() throws Exception {
        Container container = new Container();
        Rox.register("setup", container);
        server = RoxTestSupport.serve(RoxTestSupport.document(
                "{\"name\":\"setup.title\",\"type\":\"string\",\"conditions\":\"ifThen(isInTargetGroup(\\\"tg1\\\"), \\\"fancy\\\", \\\"plain\\\")\"}",
                "{\"_id\":\"tg1\",\"name\":\"everyone\",\"condition\":\"true\"}",
                "setup.enabled", "isInTargetGroup(\"tg1\")",
                "setup.color", "\"blue\"",
                "setup.size", "3",
                "setup.ratio", "ifThen(false, 0.1, 2.5)"));
        assertEquals("red", container.color.getValue());

        final AtomicReference<Metadata> metadata = new AtomicReference<>();
        Rox.setup(RoxTestSupport.application(), "key", new RoxOptions.Builder()
                .withSelfManagedOptions(new SelfManagedOptions(server.getURL()))
                .withConfigurationFetchedHandler(metadata::set)
                .build());
        await(() -> metadata.get() != null);

        assertTrue(container.enabled.getValue());
        // Frozen on the first read, released when setup completed.
        await(() -> container.color.getValue().equals("blue"));
        assertEquals(3, container.size.getValue());
        assertEquals(2.5, container.ratio.getValue(), 0);
        assertEquals("fancy", container.title.getValue());
        assertEquals(4, metadata.get().getExperiments().size());
        assertTrue(metadata.get().getTargetGroups().get(0).isEnabled());
        assertTrue(metadata.get().getFlags().contains(container.size));
        assertFalse(metadata.get().getRemoteVariables().isEmpty());
    }
}
