/*
 * Robolectric tests of flag registration and defaults, freezing, unfreezing by namespace, and
 * overrides. serve writes the document to a temp file that a test can rewrite before calling
 * Rox.fetch. setup blocks until the fetched handler has run once. In the document, control carries
 * the same value as color without freezing, and the tests await it as the sign that a new
 * configuration has been applied. tearDown shuts Rox down and stops the server between tests.
 */
package io.rollout.android;

import static io.rollout.android.RoxTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.rollout.android.client.RoxOptions;
import io.rollout.client.Core;
import io.rollout.client.SelfManagedOptions;
import io.rollout.configuration.RoxContainer;
import io.rollout.flags.FlagOverrides;
import io.rollout.flags.Freeze;
import io.rollout.flags.RoxDouble;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;
import io.rollout.stubs.ConfigurationServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlagsTest {

    /**
     * Registered without a namespace, so each flag is named after its field alone.
     */
    public static class Unnamed extends RoxContainer {
        public final RoxFlag bareFlag = new RoxFlag(true);
        public final RoxString bareString = new RoxString("plain");
        public final RoxInt bareInt = new RoxInt(7, new int[]{7, 8});
        public final RoxDouble bareDouble = new RoxDouble(1.5);
    }

    /**
     * color and size freeze until launch; control is not frozen and tracks the configuration.
     */
    public static class Frozen extends RoxContainer {
        public final RoxString color = new RoxString("red", new String[]{"blue", "green"}, Freeze.UntilLaunch);
        public final RoxInt size = new RoxInt(1, new int[]{2, 3}, Freeze.UntilLaunch);
        public final RoxString control = new RoxString("red");
    }

    private ConfigurationServer server;

    @After
    public void tearDown() {
        Rox.shutdown();
        if (server != null) server.stop();
    }

    private Path serve(String color, String size) throws Exception {
        Path file = Files.createTempFile("flags", ".json");
        RoxTestSupport.write(file, document(color, size));
        server = new ConfigurationServer(file, 0);
        return file;
    }

    private String document(String color, String size) {
        return RoxTestSupport.document("", "", "frozen.color", color, "frozen.size", size, "frozen.control", color,
                "over.color", color, "other.color", color);
    }

    private void setup() throws Exception {
        // An array lets the handler lambda set a flag the await can read.
        final boolean[] fetched = {false};
        Rox.setup(RoxTestSupport.application(), "key", new RoxOptions.Builder()
                .withSelfManagedOptions(new SelfManagedOptions(server.getURL()))
                .withConfigurationFetchedHandler(metadata -> fetched[0] = true)
                .build());
        await(() -> fetched[0]);
    }

    @Test
    public void registeringNamesFlagsAndEachTypeGivesItsDefaultWithoutConfiguration() {
        Unnamed unnamed = new Unnamed();
        Rox.register(unnamed);
        Frozen named = new Frozen();
        Rox.register("registered", named);

        // An unnamed registration gives bareFlag, a named one gives registered.color, and the
        // registered namespace holds three flags.
        assertEquals(unnamed.bareFlag, Core.getFeatureFlagsRepository().getFeatureFlagByName("bareFlag"));
        assertEquals(named.color, Core.getFeatureFlagsRepository().getFeatureFlagByName("registered.color"));
        assertEquals(3, Core.getFeatureFlagsRepository().getFlagsForNamespace("registered").size());
        assertTrue(Rox.getFlags().contains(unnamed.bareInt));

        // There was no setup, so each type returns its default.
        assertTrue(unnamed.bareFlag.getValue());
        assertEquals("plain", unnamed.bareString.getValue());
        assertEquals(7, unnamed.bareInt.getValue());
        assertEquals(1.5, unnamed.bareDouble.getValue(), 0);
        assertEquals("[7, 8]", java.util.Arrays.toString(unnamed.bareInt.getVariations()));
        // A boolean flag's variations are false and true.
        assertEquals("[false, true]", java.util.Arrays.toString(new RoxFlag(false).getVariations()));
    }

    @Test
    public void frozenFlagKeepsItsFirstValueUntilUnfrozen() throws Exception {
        Frozen flags = new Frozen();
        Rox.register("frozen", flags);
        Path file = serve("\"blue\"", "2");
        setup();
        // This first read freezes color at blue.
        await(() -> flags.color.getValue().equals("blue"));

        RoxTestSupport.write(file, document("\"green\"", "3"));
        Rox.fetch();
        await(() -> flags.control.getValue().equals("green"));
        assertEquals("blue", flags.color.getValue());
        // Peeking reports the frozen value without changing it.
        assertEquals("blue", flags.color.peekCurrentValue());
        // A peek does not freeze: size was never read, so it follows the configuration.
        assertEquals("3", flags.size.peekCurrentValue());

        // Unfreezing another namespace leaves frozen as it was; unfreezing frozen releases color
        // to the current green.
        Rox.unfreeze("other");
        assertEquals("blue", flags.color.getValue());
        Rox.unfreeze("frozen");
        assertEquals("green", flags.color.getValue());

        RoxTestSupport.write(file, document("\"red\"", "2"));
        Rox.fetch();
        await(() -> flags.control.getValue().equals("red"));
        // The read at 827 froze color again at green. unfreeze with no namespace releases every
        // flag, giving red and size 2.
        assertEquals("green", flags.color.getValue());
        Rox.unfreeze();
        assertEquals("red", flags.color.getValue());
        assertEquals(2, flags.size.getValue());
    }

    public static class Overridden extends RoxContainer {
        /**
         * Its own container keeps the override tests apart from the freezing ones.
         */
        public final RoxString color = new RoxString("red", new String[]{"blue", "green"}, Freeze.UntilLaunch);
    }

    @Test
    public void overrideWinsIsPeekedAndSurvivesANewSetupUntilCleared() throws Exception {
        Overridden flags = new Overridden();
        Rox.register("over", flags);
        serve("\"blue\"", "2");
        setup();
        await(() -> flags.color.getValue().equals("blue"));

        FlagOverrides overrides = Rox.getOverrides();
        // The override beats the configuration; peekOriginalValue still shows the configured blue.
        overrides.setOverride("over.color", "green");
        assertEquals("green", flags.color.getValue());
        assertEquals("green", flags.color.peekCurrentValue());
        assertEquals("blue", flags.color.peekOriginalValue());

        Rox.shutdown();
        // The override still applies after shutdown.
        assertEquals("green", flags.color.getValue());
        setup();
        // A new setup brings a new FlagOverrides object, which still holds the override.
        assertTrue(Rox.getOverrides() != overrides);
        assertTrue(Rox.getOverrides().hasOverride("over.color"));
        assertEquals("green", flags.color.getValue());

        // Clearing the override returns the flag to the configured blue, and the flag keeps its
        // freeze setting.
        Rox.getOverrides().clearOverride("over.color");
        assertNull(Rox.getOverrides().getOverride("over.color"));
        assertEquals("blue", flags.color.getValue());
        assertFalse(Rox.getOverrides().hasOverride("over.color"));
        assertNotNull(flags.color.getFreeze());
    }
}
