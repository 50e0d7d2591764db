/*
 * Wraps one ConfigurationFetcher and applies what it returns. setup() builds the request URL and
 * hands the fetcher a callback; each fetched configuration, cached or from the server, goes
 * through apply, which replaces the target groups, rebuilds the flag-to-experiment map and sets
 * remote variables. Only a server result then notifies the fetched handler with metadata.
 * setupPending makes the setup listener fire once across error, cache miss or server result, even
 * when Core.fetch calls setup() again. The map and configuration are volatile and swapped whole,
 * so getExperiment reads without locking.
 */
package io.rollout.client;

import io.rollout.configuration.Configuration;
import io.rollout.configuration.ConfigurationContainer;
import io.rollout.configuration.ConfigurationFetcher;
import io.rollout.experiments.TargetGroupsRepository;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.FeatureFlagModel;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.logging.Logging;
import io.rollout.models.Experiment;
import io.rollout.models.Metadata;
import io.rollout.models.TargetGroup;
import io.rollout.networking.URLBuilder;
import io.rollout.networking.URLInfo;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationRepository;
import io.rollout.remoteconfiguration.RoxRemoteConfigurationSetter;
import io.rollout.reporting.DeviceProperties;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the configuration and applies it: target groups, the experiment that decides each flag,
 * and remote variables.
 */
public class Client {

    private final Settings settings;
    private final DeviceProperties deviceProperties;
    private final ConfigurationFetcher configurationFetcher;
    private final Parser parser;
    private final TargetGroupsRepository targetGroupsRepository;
    private final FeatureFlagsRepository flagsRepository;
    private final RoxRemoteConfigurationRepository remoteConfigurationRepository;
    private final RoxRemoteConfigurationSetter remoteConfigurationSetter;
    private final ConfigurationFetchedHandler configurationFetchedHandler;
    private final Core.SetupListener setupListener;
    /**
     * The first call to setupDone flips this to false; every later one, including those from
     * repeated setup() calls, finds it false and does nothing.
     */
    private final AtomicBoolean setupPending = new AtomicBoolean(true);
    private volatile Configuration configuration;
    /**
     * Built locally in apply and then assigned, never changed afterwards, so a reader on another
     * thread sees either the old map or the new one whole.
     */
    private volatile Map<String, ExperimentModel> experimentsByFlag = new HashMap<>();

    public Client(Settings settings, DeviceProperties deviceProperties, ConfigurationFetcher configurationFetcher, Parser parser,
                  TargetGroupsRepository targetGroupsRepository, FeatureFlagsRepository flagsRepository,
                  RoxRemoteConfigurationRepository remoteConfigurationRepository,
                  ConfigurationFetchedHandler configurationFetchedHandler, Core.SetupListener setupListener) {
        this.settings = settings;
        this.deviceProperties = deviceProperties;
        this.configurationFetcher = configurationFetcher;
        this.parser = parser;
        this.targetGroupsRepository = targetGroupsRepository;
        this.flagsRepository = flagsRepository;
        this.remoteConfigurationRepository = remoteConfigurationRepository;
        this.remoteConfigurationSetter = new RoxRemoteConfigurationSetter(remoteConfigurationRepository, parser);
        this.configurationFetchedHandler = configurationFetchedHandler;
        this.setupListener = setupListener;
    }

    /**
     * Lets remote variables take new values, then fetches and applies the configuration: the cached
     * one first on the first fetch, then the server's. The handler hears of each one from the
     * server; the setup listener hears once, when the first request has answered or failed.
     */
    public void setup() {
        remoteConfigurationSetter.unfreeze();
        // Built on every call from the current environment, so each fetch asks the environment's
        // server URL anew.
        final URLInfo urlInfo = new URLBuilder(deviceProperties, settings.getRolloutEnvironment()).buildForRequest();
        configurationFetcher.fetch(urlInfo, new ConfigurationFetcher.Handler() {
            @Override
            public void onFetched(ConfigurationContainer configurationContainer, boolean fromCache) {
                // A cached configuration is applied right away and is replaced once the server's
                // one arrives and is applied in turn.
                apply(configurationContainer.getConfiguration());
                Logging.getLogger().debug(String.format("Rox: applied the %s configuration", fromCache ? "cached" : "fetched"));
                // A cache hit alone neither notifies the handler nor ends setup; only a server
                // result does.
                if (!fromCache) {
                    if (configurationFetchedHandler != null) {
                        // An exception thrown by the app's handler is caught here, so setupDone
                        // below still runs.
                        try {
                            configurationFetchedHandler.onSyncCompletion(buildMetadata());
                        } catch (Exception e) {
                            Core.handleUserSpaceException(e);
                        }
                    }
                    setupDone();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logging.getLogger().error(String.format("Rox: failed to get configuration from %s", urlInfo.getUrl()), throwable);
                // A failed request still ends setup, so the listener is not left waiting.
                setupDone();
            }

            @Override
            public void onCacheMissed() {
                // With no cached configuration, setup is reported complete at once, before the
                // server has answered.
                setupDone();
            }
        });
    }

    public ExperimentModel getExperiment(String flagName) {
        // Null for a flag that belongs to no experiment with a deployment configuration, and
        // before any configuration has been applied, since the map starts empty.
        return experimentsByFlag.get(flagName);
    }

    /**
     * Synchronized so that two concurrent applies cannot interleave their target groups,
     * experiment map and remote variables.
     */
    private synchronized void apply(Configuration configuration) {
        targetGroupsRepository.setTargetGroups(configuration.getTargetGroups());
        Map<String, ExperimentModel> experiments = new HashMap<>();
        for (ExperimentModel experiment : configuration.getExperiments()) {
            // Experiments without a deployment configuration map no flag. When two experiments
            // list the same flag, the later one in the list wins, because put overwrites.
            if (experiment.getDeploymentConfiguration() != null) {
                for (FeatureFlagModel flag : experiment.getFeatureFlags()) {
                    experiments.put(flag.getName(), experiment);
                }
            }
        }
        // Assigned only after the map is complete, so getExperiment never sees a partly filled
        // map.
        this.experimentsByFlag = experiments;
        this.configuration = configuration;
        remoteConfigurationSetter.setForRemoteVariables(configuration.getRemoteVariables());
    }

    private void setupDone() {
        // getAndSet tests and clears in one atomic step, so two threads reporting at once still
        // call the listener once; with a null listener the pending state is still used up.
        if (setupPending.getAndSet(false) && setupListener != null) {
            setupListener.onCoreSetupComplete();
        }
    }

    /**
     * Experiments that are not archived, enabled when their condition gives a value; target groups
     * with whether this device is in them; the registered flags and remote variables.
     */
    private Metadata buildMetadata() {
        List<Experiment> experiments = new ArrayList<>();
        // Reads the configuration that apply has just stored; buildMetadata is called only after
        // apply in onFetched.
        for (ExperimentModel model : configuration.getExperiments()) {
            if (!model.isArchived()) {
                // For example, an experiment with a deployment configuration whose condition
                // evaluates to null is reported as disabled.
                boolean enabled = model.getDeploymentConfiguration() != null
                        && parser.evaluateExpressionToString(model.getDeploymentConfiguration().getCondition()) != null;
                experiments.add(new Experiment(model.getName(), enabled, model.getId()));
            }
        }
        List<TargetGroup> targetGroups = new ArrayList<>();
        for (TargetGroupModel model : targetGroupsRepository.getAllTargetGroups()) {
            // A null or false result counts as not being in the group.
            targetGroups.add(new TargetGroup(model.getName(), Boolean.TRUE.equals(parser.evaluateExpressionToBool(model.getCondition()))));
        }
        return new Metadata(experiments, targetGroups,
                new ArrayList<>(flagsRepository.getAllFlags().values()),
                new ArrayList<>(remoteConfigurationRepository.getAllRemoteVariables().values()));
    }
}
