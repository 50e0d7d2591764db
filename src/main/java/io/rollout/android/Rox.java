/*
 * Static entry point that wires the Android pieces into the shared Core and forwards the rest of
 * the public API to it. setup resolves settings, then builds file storage under the app's cache
 * path, device properties and an optional embedded configuration. It replaces the freeze manager
 * and overrides before calling Core.setup. Until setup gets past its key check, the class-level
 * defaults serve callers: a freeze manager with no freeze setting and overrides held only in
 * memory. A lifecycle handler registered on the application reruns client setup whenever it
 * reports a foreground event.
 */
package io.rollout.android;

import android.app.Application;
import android.content.Context;

import io.rollout.android.client.AndroidEntities;
import io.rollout.android.client.ApplicationLifecycleHandler;
import io.rollout.android.client.RoxOptions;
import io.rollout.android.reporting.AndroidDeviceProperties;
import io.rollout.client.Client;
import io.rollout.client.Core;
import io.rollout.client.DynamicAPI;
import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.RoxContainer;
import io.rollout.exceptions.UserSpaceExceptionHandler;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.flags.FlagFreezeManager;
import io.rollout.flags.FlagFreezeManagerImpl;
import io.rollout.flags.FlagOverrides;
import io.rollout.flags.FlagOverridesImpl;
import io.rollout.flags.FlagOverridesSerializer;
import io.rollout.flags.Freeze;
import io.rollout.flags.RoxStringBase;
import io.rollout.io.FileStorageEntryFactory;
import io.rollout.io.InMemoryStorageEntry;
import io.rollout.io.Storage;
import io.rollout.io.StorageEntryFactory;
import io.rollout.io.StorageImpl;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;

import java.util.Collection;

import javax.annotation.Nonnull;

public class Rox {

    /**
     * Shorthand for setup with no key and no options, leaving the key to the manifest's
     * rox.apiKey.
     */
    public static void setup(Application application) {
        setup(application, null, null);
    }

    public static void setup(Application application, String roxKey) {
        setup(application, roxKey, null);
    }

    public static void setup(Application application, RoxOptions sdkOptions) {
        setup(application, null, sdkOptions);
    }

    /**
     * Both roxKey and sdkOptions may be null; missing options become a builder default with
     * logging silenced.
     */
    public static void setup(Application application, String roxKey, RoxOptions sdkOptions) {
        if (sdkOptions == null) {
            sdkOptions = new RoxOptions.Builder()
                    .withVerboseLevel(RoxOptions.VerboseLevel.VERBOSE_LEVEL_SILENT)
                    .build();
        }

        AndroidSettings settings = new AndroidSettings(application, roxKey, sdkOptions.getSelfManagedOptions(), sdkOptions.getProxyConfig());

        // If roxKey is null that mean that we should not initialize rollout
        if (settings.getRoxKey() == null) {
            // Returning here keeps the in-memory overrides and default freeze manager, and this
            // method registers no lifecycle callbacks.
            return;
        }

        // The file-backed factory is shared by storage and the overrides entry below, so both
        // persist under the same cache directory.
        String cachePath = settings.getWritableCachePath();
        StorageEntryFactory storageEntryFactory = new FileStorageEntryFactory(cachePath);
        Storage storage = new StorageImpl(storageEntryFactory);

        AndroidDeviceProperties deviceProperties = new AndroidDeviceProperties(settings.getRoxKey(), application, sdkOptions);

        TargetGroupLinkArchiver targetGroupLinkArchiver = new TargetGroupLinkArchiver(storage.getTargetGroupStorage());

        // Initialize the embedded configuration cache
        EmbeddedCacheConfiguration embeddedCacheConfiguration = null;
        {
            final Context applicationContext = application.getApplicationContext();
            final ApplicationBuildConfig buildConfig = new ApplicationBuildConfig(applicationContext);
            final byte[] embeddedConfiguration = buildConfig.getEmbeddedConfiguration();

            // Without a ROX_EMBEDDED_CONFIGURATION BuildConfig field, the decoded bytes are null
            // and Core receives a null embedded cache.
            if(embeddedConfiguration != null) {
                embeddedCacheConfiguration =
                        new EmbeddedCacheConfiguration(embeddedConfiguration, storage.getConfigurationStorage());
            }
        }

        // The freeze manager is replaced before the overrides, which take it as an argument;
        // freeze settings now come from sdkOptions, and overrides switch to a persistent entry
        // named "io.rollout.overrides" / "values".
        freezeManager = new FlagFreezeManagerImpl(Core.getFeatureFlagsRepository(), Core.getVariantsPubsub(), sdkOptions.getFreeze());
        overrides = new FlagOverridesImpl(Core.getFeatureFlagsRepository(), Core.getVariantsPubsub(),
                storageEntryFactory.createEntry("io.rollout.overrides", "values", new FlagOverridesSerializer()),
                freezeManager);

        // When Core reports that setup is complete, the listener calls the no-argument unfreeze on
        // the freeze manager built just above.
        Core.setup(settings, sdkOptions, deviceProperties, storage, targetGroupLinkArchiver,
                embeddedCacheConfiguration, new Core.SetupListener() {
                    @Override
                    public void onCoreSetupComplete() {
                        freezeManager.unfreeze();
                    }
                });

        ApplicationLifecycleHandler lifecycleHandler = new ApplicationLifecycleHandler(new ApplicationLifecycleHandler.Events() {
            @Override
            public void onForegroundEvent() {
                Client client = Core.getInstance().getClient();
                // With no client from Core the event is ignored; otherwise flags frozen until
                // foreground are released first and the client's setup runs again.
                if(client != null) {
                    freezeManager.unfreeze(Freeze.UntilForeground);
                    client.setup();
                }
            }

            @Override
            public void onBackgroundEvent() {}
        });

        // The same handler is registered both as activity lifecycle callbacks and as component
        // callbacks.
        application.registerActivityLifecycleCallbacks(lifecycleHandler);
        application.registerComponentCallbacks(lifecycleHandler);
    }

    public static void shutdown() {
        Core.shutdown();
    }

    /**
     * Registers the container under an empty name.
     */
    public static void register(RoxContainer container) {
        Rox.register("", container);
    }

    public static void register(String name, RoxContainer container) {
        Core.register(name, container);
    }

    /**
     * The property setters here only forward to Core and do not check whether setup has run.
     */
    public static void setCustomStringProperty(String key, String value) {
        Core.setCustomStringProperty(key, value);
    }

    public static void setCustomComputedStringProperty(String key, CustomPropertyGenerator<String> generator) {
        Core.setCustomComputedStringProperty(key, generator);
    }

    public static void setCustomComputedStringProperty(String key, CustomPropertyGeneratorWithContext<String> generator) {
        Core.setCustomComputedStringProperty(key, generator);
    }

    public static void setCustomSemverProperty(String key, String value) {
        Core.setCustomSemverProperty(key, value);
    }

    public static void setCustomComputedSemverProperty(String key, CustomPropertyGenerator<String> generator) {
        Core.setCustomComputedSemverProperty(key, generator);
    }

    public static void setCustomComputedSemverProperty(String key, CustomPropertyGeneratorWithContext<String> generator) {
        Core.setCustomComputedSemverProperty(key, generator);
    }

    public static void setCustomBooleanProperty(String key, boolean value) {
        Core.setCustomBooleanProperty(key, value);
    }

    public static void setCustomComputedBooleanProperty(String key, CustomPropertyGenerator<Boolean> generator) {
        Core.setCustomComputedBooleanProperty(key, generator);
    }

    public static void setCustomComputedBooleanProperty(String key, CustomPropertyGeneratorWithContext<Boolean> generator) {
        Core.setCustomComputedBooleanProperty(key, generator);
    }

    public static void setCustomIntegerProperty(String key, int value) {
        Core.setCustomIntegerProperty(key, value);
    }

    public static void setCustomComputedIntegerProperty(String key, CustomPropertyGenerator<Integer> generator) {
        Core.setCustomComputedIntegerProperty(key, generator);
    }

    public static void setCustomComputedIntegerProperty(String key, CustomPropertyGeneratorWithContext<Integer> generator) {
        Core.setCustomComputedIntegerProperty(key, generator);
    }

    public static void setCustomDoubleProperty(String key, double value) {
        Core.setCustomDoubleProperty(key, value);
    }

    public static void setCustomComputedDoubleProperty(String key, CustomPropertyGenerator<Double> generator) {
        Core.setCustomComputedDoubleProperty(key, generator);
    }

    public static void setCustomComputedDoubleProperty(String key, CustomPropertyGeneratorWithContext<Double> generator) {
        Core.setCustomComputedDoubleProperty(key, generator);
    }

    public static void setGlobalContext(io.rollout.context.Context context) {
        Core.setContext(context);
    }

    public static void setUserspaceUnhandledErrorHandler(UserSpaceExceptionHandler handler) {
        Core.setUserSpaceExceptionHandler(handler);
    }

    /**
     * Each call passes a new AndroidEntities to Core.getDynamicAPI.
     */
    public static DynamicAPI dynamicAPI() {
        return Core.getDynamicAPI(new AndroidEntities());
    }

    /**
     * Works before setup as well, acting on the default freeze manager created at class load.
     */
    public static void unfreeze() {
        freezeManager.unfreeze();
    }

    public static void unfreeze(String namespace) {
        freezeManager.unfreeze(namespace);
    }

    public static void fetch() {
        Core.fetch();
    }

    public static Collection<RoxStringBase> getFlags() {
        return Core.getFeatureFlagsRepository().getFlagsForNamespace(null);
    }

    /**
     * Never null: before setup replaces it this is the in-memory default, and afterwards it is the
     * file-backed instance built in setup.
     */
    @Nonnull
    public static FlagOverrides getOverrides() {
        return overrides;
    }

    /**
     * Static fields initialize in declaration order, so this freeze manager exists before the
     * overrides below are built with it.
     */
    @Nonnull
    private static FlagFreezeManager freezeManager = new FlagFreezeManagerImpl(Core.getFeatureFlagsRepository(), Core.getVariantsPubsub(), null);
    /**
     * Overrides are kept in an InMemoryStorageEntry until setup swaps in a persistent entry.
     */
    @Nonnull
    private static FlagOverrides overrides = new FlagOverridesImpl(Core.getFeatureFlagsRepository(), Core.getVariantsPubsub(), new InMemoryStorageEntry(), freezeManager);
}
