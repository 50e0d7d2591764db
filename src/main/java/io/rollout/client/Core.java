/*
 * Keeps one process-wide instance; the repositories are static, so register, custom properties and
 * the context may be set before setup. setup builds a Parser whose context falls back to the
 * global context, extends it with value-comparison, experiment and property functions, builds the
 * fetcher, then creates the Client and starts its first fetch. The instance fields are null
 * outside a setup–shutdown span; static readers copy a field into a local once and answer null or
 * do nothing when it is null. setup and shutdown are synchronized on the class, so they never
 * interleave.
 */
package io.rollout.client;

import io.rollout.android.configuration.Register;
import io.rollout.configuration.CacheConfiguration;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.configuration.EmbeddedCacheConfiguration;
import io.rollout.configuration.RoxContainer;
import io.rollout.context.Context;
import io.rollout.events.Pubsub;
import io.rollout.exceptions.UserSpaceExceptionHandler;
import io.rollout.experiments.RoxxExperimentsExtensions;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.flags.ClientFlagUtils;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.Freeze;
import io.rollout.flags.RoxStringBase;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.io.Storage;
import io.rollout.logging.Logging;
import io.rollout.models.Experiment;
import io.rollout.models.ReportingValue;
import io.rollout.properties.CustomProperty;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomPropertyGenerator;
import io.rollout.properties.CustomPropertyGeneratorWithContext;
import io.rollout.properties.DynamicPropertyRule;
import io.rollout.properties.RoxxPropertiesExtensions;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationRepository;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationSetter;
import io.rollout.reporting.DeviceProperties;
import io.rollout.reporting.ErrorReporter;
import io.rollout.roxx.Parser;
import io.rollout.roxx.ValueCompareExtensions;
import io.rollout.security.SignatureVerifier;

/**
 * The SDK's core. Flags, remote variables, custom properties and the global context live in
 * static fields and exist before setup; setup builds the parser and the client, shutdown drops
 * them.
 */
public class Core {

    public interface SetupListener {
        void onCoreSetupComplete();
    }

    /**
     * Used when the options give no rule: the property is read from the evaluation's context.
     */
    private static final DynamicPropertyRule DEFAULT_DYNAMIC_PROPERTY_RULE = new DynamicPropertyRule() {
        @Override
        public Object invoke(String propName, Context context) {
            // A null context yields null for every property rather than failing.
            return context == null ? null : context.get(propName);
        }
    };

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final Core instance = new Core();
    private static final FeatureFlagsRepository featureFlagsRepository = new FeatureFlagsRepository();
    private static final RoxRemoteConfigurationRepository remoteConfigurationRepository = new RoxRemoteConfigurationRepository();
    private static final CustomPropertiesRepository customPropertiesRepository = new CustomPropertiesRepository();
    /**
     * Volatile so that a context set on one thread is seen by evaluations on others; mergeContext
     * reads it on every lookup rather than once.
     */
    private static volatile Context globalContext;
    private static volatile UserSpaceExceptionHandler userSpaceExceptionHandler;

    /**
     * A non-null client is what marks the core as set up; setup checks it to refuse a second run.
     */
    private volatile Client client;
    private volatile Parser parser;
    private volatile OptionsBase options;
    private volatile Settings settings;

    public static Core getInstance() {
        return instance;
    }

    /**
     * @return the client, or null before setup and after shutdown
     */
    public Client getClient() {
        return client;
    }

    /**
     * A second setup before shutdown is ignored. Responses of a self-managed server are not
     * signature-checked.
     */
    public static synchronized void setup(Settings settings, OptionsBase options, DeviceProperties deviceProperties,
                                          Storage storage, TargetGroupLinkArchiver targetGroupLinkArchiver,
                                          EmbeddedCacheConfiguration embeddedCacheConfiguration, SetupListener setupListener) {
        // Checked while holding the class lock, so two concurrent setups cannot both pass.
        if (instance.client != null) {
            Logging.getLogger().warn("Rox: setup was already called; call shutdown before setting up again");
            return;
        }
        // With no context of its own, the parser's base context is the global context alone, read
        // live at each lookup.
        Parser parser = new Parser(mergeContext(null));
        new ValueCompareExtensions(parser).extend();
        TargetGroupsRepository targetGroupsRepository = new TargetGroupsRepository();
        new RoxxExperimentsExtensions(parser, targetGroupsRepository, targetGroupLinkArchiver).extend();
        // The options' rule, when present, replaces the default one entirely.
        DynamicPropertyRule dynamicPropertyRule = options.getDynamicPropertyRule() != null ? options.getDynamicPropertyRule() : DEFAULT_DYNAMIC_PROPERTY_RULE;
        new RoxxPropertiesExtensions(parser, customPropertiesRepository, deviceProperties, dynamicPropertyRule).extend();

        // Decided only by the type of the settings' environment; without a verifier the fetcher is
        // given null.
        boolean selfManaged = settings.getRolloutEnvironment() instanceof SelfManagedEnvironment;
        // An embedded cache configuration, when given, is used instead of the storage-backed one.
        ConfigurationFetcher configurationFetcher = new ConfigurationFetcher(deviceProperties, null,
                selfManaged ? null : new SignatureVerifier(),
                embeddedCacheConfiguration != null ? embeddedCacheConfiguration : new CacheConfiguration(storage.getConfigurationStorage()),
                new ErrorReporter(deviceProperties));

        // settings, options and parser are written before the volatile client, so a thread that
        // sees a non-null client also sees these three.
        instance.settings = settings;
        instance.options = options;
        instance.parser = parser;
        instance.client = new Client(settings, deviceProperties, configurationFetcher, parser, targetGroupsRepository,
                featureFlagsRepository, remoteConfigurationRepository, options.getConfigurationFetchedHandler(), setupListener);
        Logging.getLogger().debug(String.format("Rox: setup with %s", settings.getRolloutEnvironment()));
        // The first fetch is started while the class lock is still held.
        instance.client.setup();
    }

    /**
     * Flags and remote variables go back to their defaults; setup may run again.
     */
    public static synchronized void shutdown() {
        // Clearing client first is what lets setup run again. The static repositories, custom
        // properties, global context and exception handler are kept across shutdown.
        instance.client = null;
        instance.parser = null;
        instance.options = null;
        instance.settings = null;
        new RoxRemoteConfigurationSetter(remoteConfigurationRepository, null).setDefaultValues();
        // Each flag the repository returns for a null namespace is unfrozen at the UntilLaunch
        // level.
        for (RoxStringBase flag : featureFlagsRepository.getFlagsForNamespace(null)) {
            ClientFlagUtils.unfreezeFlag(flag, Freeze.UntilLaunch);
        }
    }

    /**
     * Re-runs Client.setup on the current client: the configuration is fetched and applied again
     * and the fetched handler hears of it, but the setup listener does not fire a second time.
     * Before setup and after shutdown it does nothing.
     */
    public static void fetch() {
        Client client = instance.client;
        if (client != null) {
            client.setup();
        }
    }

    /**
     * Works before setup, because both repositories are static.
     */
    public static void register(String name, RoxContainer container) {
        new Register(featureFlagsRepository, remoteConfigurationRepository).handleContainer(name, container);
    }

    public static FeatureFlagsRepository getFeatureFlagsRepository() {
        return featureFlagsRepository;
    }

    public static Pubsub<RoxStringBase> getVariantsPubsub() {
        return Pubsub.getInstance();
    }

    /**
     * A new DynamicAPI on each call, but all of them share the one static repository, so a flag
     * created through one is seen by all.
     */
    public static DynamicAPI getDynamicAPI(EntitiesProvider entitiesProvider) {
        return new DynamicAPI(featureFlagsRepository, entitiesProvider);
    }

    public static void setContext(Context context) {
        globalContext = context;
    }

    public static void setUserSpaceExceptionHandler(UserSpaceExceptionHandler handler) {
        userSpaceExceptionHandler = handler;
    }

    /**
     * Exceptions of the app's own callbacks go to its handler when one is set, else to the log.
     */
    public static void handleUserSpaceException(Exception exception) {
        // Read once, so a concurrent change cannot make it null between the check and the call.
        UserSpaceExceptionHandler handler = userSpaceExceptionHandler;
        if (handler == null) {
            Logging.getLogger().error("Rox: an app callback threw", exception);
            return;
        }
        handler.handleUserSpaceException(exception);
    }

    /**
     * @return the experiment that decides the flag, or null when there is none or no setup
     */
    public static ExperimentModel getExperiment(String flagName) {
        Client client = instance.client;
        // A null name answers null without touching the client.
        return client == null || flagName == null ? null : client.getExperiment(flagName);
    }

    /**
     * Evaluates a condition with the given context over the global one; null without setup.
     */
    public static String evaluate(String condition, Context context) {
        Parser parser = instance.parser;
        // Keys are looked up first in the given context, then in the global one.
        return parser == null ? null : parser.evaluateExpressionToString(condition, mergeContext(context));
    }

    public static void invokeImpressionHandler(ReportingValue reportingValue, Experiment experiment) {
        OptionsBase options = instance.options;
        ImpressionHandler handler = options == null ? null : options.getImpressionHandler();
        if (handler != null) {
            // An exception from the app's impression handler goes to handleUserSpaceException and
            // never reaches the caller.
            try {
                handler.onImpression(reportingValue, experiment);
            } catch (Exception e) {
                handleUserSpaceException(e);
            }
        }
    }

    /**
     * The proxy that the settings gave the environment; null before setup.
     */
    public static ProxyConfig getProxyConfig() {
        IEnvironment environment = getEnvironment();
        return environment == null ? null : environment.getProxyConfig();
    }

    public static IEnvironment getEnvironment() {
        Settings settings = instance.settings;
        return settings == null ? null : settings.getRolloutEnvironment();
    }

    /**
     * A key the given context lacks is looked up in the global context as it is at that moment.
     */
    private static Context mergeContext(final Context context) {
        // A key mapped to null in the given context also falls through to the global one. Example:
        // given {a:1}, global {a:2, b:3}: get("a") is 1, get("b") is 3, get("c") is null.
        return new Context() {
            @Override
            public Object get(String key) {
                Object value = context == null ? null : context.get(key);
                Context global = globalContext;
                return value != null || global == null ? value : global.get(key);
            }
        };
    }

    /**
     * Each setter wraps a fixed value or a generator in a CustomProperty of a fixed type and adds
     * it to the static repository, so properties can be set before setup.
     */
    public static void setCustomStringProperty(String key, String value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(key, CustomProperty.Type.STRING, value));
    }

    /**
     * Computed properties come in two overloads: a generator without a context and one that
     * receives it.
     */
    public static void setCustomComputedStringProperty(String key, CustomPropertyGenerator<String> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(key, CustomProperty.Type.STRING, generator));
    }

    public static void setCustomComputedStringProperty(String key, CustomPropertyGeneratorWithContext<String> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(key, CustomProperty.Type.STRING, generator));
    }

    /**
     * A semver value is held as a String, tagged SEMVER rather than STRING.
     */
    public static void setCustomSemverProperty(String key, String value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(key, CustomProperty.Type.SEMVER, value));
    }

    public static void setCustomComputedSemverProperty(String key, CustomPropertyGenerator<String> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(key, CustomProperty.Type.SEMVER, generator));
    }

    public static void setCustomComputedSemverProperty(String key, CustomPropertyGeneratorWithContext<String> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<String>(key, CustomProperty.Type.SEMVER, generator));
    }

    /**
     * Primitive values are boxed into CustomProperty<Boolean>, <Integer> or <Double>.
     */
    public static void setCustomBooleanProperty(String key, boolean value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Boolean>(key, CustomProperty.Type.BOOL, value));
    }

    public static void setCustomComputedBooleanProperty(String key, CustomPropertyGenerator<Boolean> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Boolean>(key, CustomProperty.Type.BOOL, generator));
    }

    public static void setCustomComputedBooleanProperty(String key, CustomPropertyGeneratorWithContext<Boolean> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Boolean>(key, CustomProperty.Type.BOOL, generator));
    }

    public static void setCustomIntegerProperty(String key, int value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Integer>(key, CustomProperty.Type.INT, value));
    }

    public static void setCustomComputedIntegerProperty(String key, CustomPropertyGenerator<Integer> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Integer>(key, CustomProperty.Type.INT, generator));
    }

    public static void setCustomComputedIntegerProperty(String key, CustomPropertyGeneratorWithContext<Integer> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Integer>(key, CustomProperty.Type.INT, generator));
    }

    public static void setCustomDoubleProperty(String key, double value) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Double>(key, CustomProperty.Type.DOUBLE, value));
    }

    public static void setCustomComputedDoubleProperty(String key, CustomPropertyGenerator<Double> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Double>(key, CustomProperty.Type.DOUBLE, generator));
    }

    public static void setCustomComputedDoubleProperty(String key, CustomPropertyGeneratorWithContext<Double> generator) {
        customPropertiesRepository.addCustomProperty(new CustomProperty<Double>(key, CustomProperty.Type.DOUBLE, generator));
    }
}
