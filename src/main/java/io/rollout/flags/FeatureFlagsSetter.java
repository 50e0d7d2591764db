/*
 * Assigns values to registered flags from defaults, experiment conditions, sticky values and user
 * overrides, and records which experiment drives each flag. setForExperiments resets flags that
 * left every experiment, then evaluates each experiment's deployment condition with the parser,
 * letting a sticky value and then an override take precedence. The value before overrides is kept
 * so clearing an override can restore it. The constructor attaches itself to the overrides object,
 * which accepts only one setter.
 */
package io.rollout.flags;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.FeatureFlagModel;
import io.rollout.roxx.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.FlagStateAccessor;

public class FeatureFlagsSetter {

    private FeatureFlagsRepository repository;
    private FeatureFlagsStickiness stickiness;
    private FeatureFlagsValueOverrides overrides;
    /**
     * Flag name to experiment for flags whose last assignment came from an experiment, stickiness
     * or override; enabledExperimentsIds reads it.
     */
    private Map<String, ExperimentModel> experimentsByFlag;
    /**
     * Value each flag got from its experiment or stickiness before any override;
     * originalFlagValueForName reads it.
     */
    private Map<String, String> valuesByFlag;
    private Parser parser;
    private boolean testDevice;


    public FeatureFlagsSetter(FeatureFlagsRepository repository,
                              FeatureFlagsValueOverrides overrides,
                              Parser parser,
                              FeatureFlagsStickiness stickiness) {

        this.parser = parser;
        this.repository = repository;
        this.stickiness = stickiness;
        // Synchronized wrappers make single get, put and remove calls thread-safe.
        this.experimentsByFlag = Collections.synchronizedMap(new HashMap<String, ExperimentModel>());
        this.valuesByFlag = Collections.synchronizedMap(new HashMap<String, String>());
        this.overrides = overrides;
        // Throws if the overrides object already has a setter, so each overrides object pairs with
        // one setter.
        this.overrides.setFlagsSetter(this);
    }

    public FeatureFlagsValueOverrides getOverrides() {
        return overrides;
    }

    public void setTestDevice(boolean testDevice) {
        this.testDevice = testDevice;
    }

    public void setDefaultFlagValues() {
        Map<String, RoxVariant> map = repository.getAllFlags();
        for (RoxVariant roxFlag : map.values()) {
            String value = roxFlag.getDefaultValue();
            // An override wins over the default; the flag is still assigned with isSandbox false.
            if (overrides.flagHasOverride(roxFlag.getName())) {
                value = overrides.getOverrideValueForName(roxFlag.getName());
            }
            setFlagValue(roxFlag, value, false);
        }
    }

    private HashMap<String, ExperimentModel> buildFlagExperimentMap(List<ExperimentModel> experiments) {
        HashMap<String, ExperimentModel> map = new HashMap<>();
        for (ExperimentModel experimentModel : experiments) {
            List<FeatureFlagModel> flags = experimentModel.getFeatureFlags();
            for (FeatureFlagModel feature : flags) {
                // A flag listed in several experiments maps to the last one in the list.
                map.put(feature.getName(), experimentModel);
            }
        }
        return map;
    }


    /**
     * Assigns flag values from the given experiments.
     * Flags that are no longer part of any experiment and are not sticky
     * are reset to their default value.
     * Flags that are part of an experiment get their evaluated, sticky
     * or overridden value.
     */
    public void setForExperiments(List<ExperimentModel> experiments) {
        HashMap<String, ExperimentModel> flagsMap = buildFlagExperimentMap(experiments);
        // Names are collected and removed after the loop, since removing from experimentsByFlag
        // while iterating its key set would break the iteration.
        ArrayList<String> flagsToRemove = new ArrayList<>();
        for (String name : experimentsByFlag.keySet()) {
            // A flag that left all experiments but is sticky keeps its current value and its
            // experiment entry.
            if (!flagsMap.containsKey(name) && !stickiness.isFlagSticky(name)) {
                RoxVariant flag = repository.getFeatureFlagByName(name);
                setFlagValue(flag, flag.getDefaultValue(), false);
                flagsToRemove.add(name);
            }
        }
        //Remove flag experiment model
        if (flagsToRemove.size() > 0) {
            for (String key : flagsToRemove) {
                experimentsByFlag.remove(key);
            }
        }

        //update all flags in map (maybe contains new flags)
        for (String flagName : flagsMap.keySet()) {
            boolean isSandbox = false;
            RoxVariant flag = repository.getFeatureFlagByName(flagName);
            if (flag == null) { //Flag appears in the experiments map but missing in the feature flags repository
                continue;
            }

            // A non-null result means the condition assigned a value; null means it did not, and
            // the default is used.
            String value = parser.evaluateExpressionToString(flagsMap.get(flagName).getDeploymentConfiguration().getCondition());
            if (value != null) {
                // isSandbox marks a value that came from the experiment, stickiness or an override
                // instead of the default.
                isSandbox = true;
            } else {
                value = flag.getDefaultValue();
            }

            // Needs both a sticky experiment and a stored sticky value; then the stored value
            // replaces the evaluated one.
            if (isStickyForFlag(flagsMap.get(flagName), flagName)) {
                isSandbox = true;
                value = stickiness.stickyValueForFlagWithName(flagName);
            }

            // Saved before the override is applied, so clearing the override restores this value.
            valuesByFlag.put(flagName, value);
            String valueToSetup = value;
            if (overrides.flagHasOverride(flagName)) {
                isSandbox = true;
                valueToSetup = overrides.getOverrideValueForName(flagName);
            }
            setFlagValue(flag, valueToSetup, isSandbox);
            // A flag left at its default is dropped from experimentsByFlag; for example a null
            // condition result with no sticky value or override removes the entry.
            if (isSandbox) {
                experimentsByFlag.put(flagName, flagsMap.get(flagName));
            } else if (experimentsByFlag.containsKey(flagName)) {
                experimentsByFlag.remove(flagName);
            }
        }

    }

    public void setFlagValue(RoxVariant flag, String value, boolean isSandbox) {
        flag.assignValue(value, isSandbox);
    }

    public void setFlagValueForName(String name, String value) {
        RoxVariant flagToAssignValue = repository.getFeatureFlagByName(name);
        // Always assigns with isSandbox false.
        setFlagValue(flagToAssignValue, value, false);
    }

    /**
     * @return a list of all enabled experiments ids
     */
    public List<String> enabledExperimentsIds() {
        List<String> ids = new ArrayList<>();
        // Flags absent from the repository are skipped, and one id is added per enabled flag, so
        // an experiment covering two enabled flags appears twice.
        for (String flag : experimentsByFlag.keySet()) {
            RoxVariant roxFlag = repository.getFeatureFlagByName(flag);
            if (roxFlag == null) {
                continue;
            }
            // The enabled state is read through FlagStateAccessor instead of the flag itself.
            FlagStateAccessor unfrozenRoxFlag = new FlagStateAccessor(roxFlag);
            if (unfrozenRoxFlag.isEnabled()) {
                ids.add(experimentsByFlag.get(flag).getId());
            }
        }
        return ids;
    }

    /**
     * original flag value for flag name
     *
     * @return original flag value
     */
    public String originalFlagValueForName(String name) {
        // Lookup order is the experiment or sticky value, then the flag's default, then null for
        // an unknown name.
        if (valuesByFlag.containsKey(name)) {
            return valuesByFlag.get(name);
        }
        RoxVariant flag = repository.getFeatureFlagByName(name);
        if (flag != null) {
            return flag.getDefaultValue();
        }
        return null;
    }

    public void unfreezeFlags() {
        Collection<RoxVariant> roxflags = repository.getAllFlags().values();
        for (RoxVariant flag : roxflags) {
            FlagStateAccessor unfrozenRoxFlag = new FlagStateAccessor(flag);
            unfrozenRoxFlag.unfreeze();
        }
    }

    public void unfreezeFlagWithName(String name) {
        RoxVariant flag = repository.getFeatureFlagByName(name);
        if (flag == null) {
            return;
        }
        FlagStateAccessor unfrozenRoxFlag = new FlagStateAccessor(flag);
        unfrozenRoxFlag.unfreeze();
    }

    private boolean isStickyForFlag(ExperimentModel experiment, String flagName) {
        // Both the experiment being sticky and a stored sticky value are required.
        return experiment.isSticky() && this.stickiness.isFlagSticky(flagName);
    }
}
