/*
 * Wires flag, remote-configuration, target-group, experiment and analytics components together for
 * an Android application and drives their refresh. The constructor builds one Parser extended with
 * custom-property and experiment functions, plus archives backed by the application. It also
 * registers a lifecycle handler whose foreground callback calls setup. setup unfreezes values,
 * then pairs a test device or a target group if one is pending, or else fetches configuration;
 * each path ends in refreshConfiguration. A fetched configuration replaces target groups, resets
 * defaults and is applied by syncAll, which may send Metadata to the SyncCompletionHandler.
 */
package io.rollout.android.client;

import android.app.Application;

import io.rollout.analytics.AnalyticsController;
import io.rollout.analytics.AnalyticsReporting;
import io.rollout.android.ApplicationRoxConfig;
import io.rollout.android.SyncCompletionHandler;
import io.rollout.configuration.Configuration;
import io.rollout.configuration.ConfigurationContainer;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.experiments.RoxxExperimentsExtensions;
import io.rollout.experiments.TargetGroupLinkArchiver;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.FeatureFlagsSetter;
import io.rollout.flags.FeatureFlagsStickiness;
import io.rollout.flags.FeatureFlagsValueOverrides;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.io.ObjectsArchive;
import io.rollout.logging.RoxLogger;
import io.rollout.models.Experiment;
import io.rollout.models.Metadata;
import io.rollout.models.TargetGroup;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import io.rollout.networking.URLInfoProvider;
import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.RoxxPropertiesExtensions;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationRepository;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationSetter;
import io.rollout.reporting.DeviceProperties;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.List;

public class RoxClient {

    DeviceProperties deviceProperties;
    ApplicationRoxConfig config;
    private Application application;

    private ConfigurationFetcher configurationFetcher;
    private ApplicationLifecycleHandler lifecycleHandler;

    private FeatureFlagsStickiness stickiness;

    public FeatureFlagsRepository flagsRepository;
    public FeatureFlagsSetter flagsSetter;

    private CustomPropertiesRepository customPropertiesRepository;

    private RoxRemoteConfigurationRepository remoteConfigurationRepository;
    private RoxRemoteConfigurationSetter remoteConfigurationSetter;
    private SyncCompletionHandler syncCompletionHandler;

    private TargetGroupsRepository targetGroupsRepository;

    private Parser parser;
    private RoxxPropertiesExtensions propertiesExtensions;
    private RoxxExperimentsExtensions experimentsExtensions;

    private AnalyticsController analyticsController;
    private AnalyticsReporting analyticsReporting;

    /**
     * Copied from the last fetched configuration; false until the first fetch succeeds.
     */
    private boolean sandbox;
    /**
     * Null until the first successful fetch; experiments() and sync() check for that, while the
     * sync helpers assume it is set.
     */
    private Configuration configuration;

    private final TargetGroupLinkArchiver targetGroupLinkArchiver;
    private TargetGroupPair targetGroupPair;

    public RoxClient(DeviceProperties deviceProperties,
                     ApplicationRoxConfig config,
                     Application application,
                     ConfigurationFetcher configurationFetcher,
                     FeatureFlagsRepository flagsRepository,
                     CustomPropertiesRepository customPropertiesRepository,
                     RoxRemoteConfigurationRepository remoteConfigurationRepository,
                     SyncCompletionHandler syncCompletionHandler) {

        this.deviceProperties = deviceProperties;
        this.config = config;
        this.application = application;
        this.configurationFetcher = configurationFetcher;
        this.customPropertiesRepository = customPropertiesRepository;
        this.syncCompletionHandler = syncCompletionHandler;

        this.targetGroupsRepository = new TargetGroupsRepository();

        // The setters, both extensions and isInTargetGroup share one Parser, so the functions
        // registered by the extend() calls are available wherever conditions are evaluated.
        parser = new Parser();
        propertiesExtensions = new RoxxPropertiesExtensions(parser, customPropertiesRepository);
        propertiesExtensions.extend();

        targetGroupLinkArchiver = new TargetGroupLinkArchiver(
                new ObjectsArchive(TargetGroupLinkArchiver.filePath, application));
        experimentsExtensions = new RoxxExperimentsExtensions(parser, targetGroupsRepository, targetGroupLinkArchiver);
        experimentsExtensions.extend();

        stickiness = new FeatureFlagsStickiness(this, new ObjectsArchive("io.rollout.flags", application));

        this.flagsRepository = flagsRepository;
        flagsSetter = new FeatureFlagsSetter(this.flagsRepository,
                new FeatureFlagsValueOverrides(new ObjectsArchive("io.rollout.overrides", application)),
                parser,
                stickiness);

        this.remoteConfigurationRepository = remoteConfigurationRepository;
        remoteConfigurationSetter = new RoxRemoteConfigurationSetter(this.remoteConfigurationRepository, parser);

        // Only foreground events act; each one the handler reports runs setup again, so
        // configuration is refreshed on return to the foreground.
        lifecycleHandler = new ApplicationLifecycleHandler(new ApplicationLifecycleHandler.Events() {
            @Override
            public void onForegroundEvent() {
                setup();
            }

            @Override
            public void onBackgroundEvent() {

            }
        });

        // The handler is registered for both activity lifecycle and component callbacks, which is
        // how it observes foreground changes.
        application.registerActivityLifecycleCallbacks(lifecycleHandler);
        application.registerComponentCallbacks(lifecycleHandler);

        // The path is "/session/" followed by the rollout key; for example, key "abc" gives
        // "/session/abc".
        URLInfo analyticsUrlInfo = URLInfo.direct(
                deviceProperties.getRolloutEnvironment().getAnalyticsURL(),
                String.format("/session/%s", deviceProperties.getRolloutKey()));
        analyticsReporting = new AnalyticsReporting(
                new ObjectsArchive("io.rollout.analytics", application),
                this.deviceProperties, analyticsUrlInfo);
        analyticsController = new AnalyticsController(analyticsReporting, this.deviceProperties, application);
        targetGroupPair = new TargetGroupPair(targetGroupLinkArchiver, application);
    }

    public void setup() {
        unfreeze();
        // Reports the experiments enabled by the values already held, before any new configuration
        // arrives.
        analyticsReporting.setExperimentsFromList(flagsSetter.enabledExperimentsIds());

        TestDevicePair pair = new TestDevicePair(application, deviceProperties);
        // Test-device pairing takes precedence over target-group pairing; both call
        // refreshConfiguration from their completion handler, so a fetch follows once pairing
        // completes.
        if (pair.isReadyToPair()) {
            pairTestDevice(pair);
        } else if (targetGroupPair.isPairingTargetGroup()) {
            pairTargetGroup(targetGroupPair);
        } else {
            refreshConfiguration();
        }
    }

    private void pairTestDevice(TestDevicePair pair) {
        URLInfo info = new URLBuilder(deviceProperties, config.getRolloutEnvironment())
                .buildForPairing(pair.getPairingId());
        pair.pair(info, new TestDevicePair.Handler() {
            @Override
            public void onCompletion() {
                refreshConfiguration();
            }
        });
    }

    private void pairTargetGroup(TargetGroupPair pair) {
        pair.pairTargetGroup(new TargetGroupPair.Handler() {
            @Override
            public void onCompletion() {
                refreshConfiguration();
            }
        });
    }

    private void refreshConfiguration() {
        // The first attempt asks for a cached configuration; onCacheMissed retries the fetch with
        // useCache set to false.
        fetchConfiguration(buildProductionUrl(true));
    }

    private void fetchConfiguration(final URLInfo urlInfo) {
        configurationFetcher.fetch(urlInfo, new ConfigurationFetcher.Handler() {
            @Override
            public void onFetched(ConfigurationContainer container, boolean fromCache) {
                configuration = container.getConfiguration();
                sandbox = configuration.isSandbox();
                flagsSetter.setTestDevice(sandbox);

                // Target groups are replaced and defaults reset before syncAll, so conditions
                // evaluated during the sync see the new groups.
                targetGroupsRepository.setTargetGroups(configuration.getTargetGroups());
                flagsSetter.setDefaultFlagValues();
                remoteConfigurationSetter.setDefaultValues();

                // Completion is reported only for configurations not served from cache, so a
                // cached result updates values without notifying.
                syncAll(!fromCache);
            }

            @Override
            public void onError(Throwable e) {
                RoxLogger.getLogger().info(String.format("%s %s %s",
                        "Failed to get configuration from: ",
                        urlInfo.getUrl().toString(),
                        e.toString()));
            }

            @Override
            public void onCacheMissed() {
                RoxLogger.getLogger().info(String.format("%s %s",
                        "Cache missed - configuration from: ",
                        urlInfo.getUrl().toString()));
                fetchConfiguration(buildProductionUrl(false));
            }
        });
    }

    private URLInfo buildProductionUrl(boolean useCache) {
        URLBuilder builder = new URLBuilder(deviceProperties, config.getRolloutEnvironment());
        return new URLInfoProvider(deviceProperties).forProduction(builder, useCache);
    }

    public boolean isTestDevice() {
        return sandbox;
    }

    /**
     * Returns false for an unknown name; otherwise it evaluates the group's condition with the
     * shared parser on every call, so the answer follows current property values.
     */
    public boolean isInTargetGroup(String targetGroupName) {
        TargetGroupModel targetGroup = targetGroupsRepository.getTargetGroupByName(targetGroupName);
        if (targetGroup == null) {
            return false;
        }

        return parser.evaluateExpressionToBool(targetGroup.getCondition());
    }

    /**
     * Each group's membership is computed through isInTargetGroup, so the result is a snapshot
     * taken at call time.
     */
    public List<TargetGroup> targetGroups() {
        List<TargetGroup> targetGroups = new ArrayList<>();

        for (TargetGroupModel model : targetGroupsRepository.getAllTargetGroups()) {
            targetGroups.add(new TargetGroup(model.getName(), isInTargetGroup(model.getName())));
        }

        return targetGroups;
    }

    /**
     * Archived experiments are skipped; every other one is marked enabled when its id appears in
     * flagsSetter.enabledExperimentsIds(). Returns an empty list before the first configuration.
     */
    public List<Experiment> experiments() {
        List<Experiment> experiments = new ArrayList<>();
        List<String> enabledExperimentIds = flagsSetter.enabledExperimentsIds();
        if (configuration == null) {
            return experiments;
        }

        for (ExperimentModel model : configuration.getExperiments()) {
            if (model.isArchived()) {
                continue;
            }

            if (enabledExperimentIds.contains(model.getId())) {
                experiments.add(new Experiment(model.getName(), true, model.getId()));
            } else {
                experiments.add(new Experiment(model.getName(), false, model.getId()));
            }
        }

        return experiments;
    }

    /**
     * Once a configuration has been fetched, a manual sync always calls the completion handler when
     * one is set; before that it does nothing.
     */
    public void sync() {
        if (configuration != null) {
            syncAll(true);
        }
    }

    /**
     * syncExperiments always gets false, so a sync sends at most one notification, from
     * syncRemoteVariables, and only after both experiments and remote variables are applied.
     */
    private void syncAll(boolean notifyCompletion) {
        syncExperiments(false);
        syncRemoteVariables(notifyCompletion);
    }

    private void syncExperiments(boolean notifyCompletion) {
        flagsSetter.setForExperiments(configuration.getExperiments());
        // Refreshes analytics with the experiment ids enabled after applying the new experiments.
        analyticsReporting.setExperimentsFromList(flagsSetter.enabledExperimentsIds());

        if (notifyCompletion && syncCompletionHandler != null) {
            syncCompletionHandler.onSyncCompletion(buildMetadata());
        }
    }

    private void syncRemoteVariables(boolean notifyCompletion) {
        remoteConfigurationSetter.setForRemoteVariables(configuration.getRemoteVariables());

        if (notifyCompletion && syncCompletionHandler != null) {
            syncCompletionHandler.onSyncCompletion(buildMetadata());
        }
    }

    /**
     * Builds the snapshot sent to the completion handler from experiments(), targetGroups() and
     * new lists holding the current flag and remote variable values.
     */
    private Metadata buildMetadata() {
        return new Metadata(experiments(),
                targetGroups(),
                new ArrayList<>(flagsRepository.getAllFlags().values()),
                new ArrayList<>(remoteConfigurationRepository.getAllRemoteVariables().values()));
    }

    /**
     * Called at the start of setup, so each foreground event unfreezes flags and remote variables
     * before the refresh runs.
     */
    public void unfreeze() {
        flagsSetter.unfreezeFlags();
        remoteConfigurationSetter.unfreeze();
    }

    public Configuration configuration() {
        return configuration;
    }
}
