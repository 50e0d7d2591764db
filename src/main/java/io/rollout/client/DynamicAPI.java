/*
 * Each getter passes flag() a supplier that creates the right flag type; flag() looks the name up
 * and creates and registers a flag only when none exists, all under a lock on the repository, so
 * concurrent first calls create one flag. The result is type-checked with instanceof. The default
 * given on first use is baked into the created flag; later calls pass their own default only as
 * the fallback when reading.
 */
package io.rollout.client;

import io.rollout.context.Context;
import io.rollout.flags.FeatureFlagsRepository;
import io.rollout.flags.RoxDouble;
import io.rollout.flags.RoxFlag;
import io.rollout.flags.RoxInt;
import io.rollout.flags.RoxString;
import io.rollout.flags.RoxStringBase;

import java.util.function.Supplier;

/**
 * Reads flags by name without declaring them: a flag is created and registered on first use, and
 * answers its configured value or the default given in the call. A name already taken by a flag of
 * another type answers the default.
 */
public class DynamicAPI {

    private final FeatureFlagsRepository flagsRepository;
    private final EntitiesProvider entitiesProvider;

    public DynamicAPI(FeatureFlagsRepository flagsRepository, EntitiesProvider entitiesProvider) {
        this.flagsRepository = flagsRepository;
        this.entitiesProvider = entitiesProvider;
    }

    public boolean isEnabled(String name, final boolean defaultValue, Context context) {
        RoxStringBase flag = flag(name, () -> entitiesProvider.createFlag(defaultValue));
        // Example: once "x" has been created as a RoxInt by getInt, isEnabled("x", true, ctx)
        // answers true, the given default.
        return flag instanceof RoxFlag ? flag.getBooleanValue(context, defaultValue, null) : defaultValue;
    }

    public String value(String name, String defaultValue, Context context) {
        // With no options given, an empty array is passed on.
        return value(name, defaultValue, new String[0], context);
    }

    public String value(String name, final String defaultValue, final String[] options, Context context) {
        RoxStringBase flag = flag(name, () -> entitiesProvider.createVariant(defaultValue, options));
        return flag instanceof RoxString ? flag.getStringValue(context, defaultValue, null) : defaultValue;
    }

    /**
     * Reads with a null context.
     */
    public boolean getBool(String name, boolean defaultValue) {
        return isEnabled(name, defaultValue, null);
    }

    public String getString(String name, String defaultValue) {
        return value(name, defaultValue, null);
    }

    public int getInt(String name, final int defaultValue) {
        RoxStringBase flag = flag(name, () -> entitiesProvider.createInt(defaultValue, new int[0]));
        // getInt and getDouble take no context, so their flags are read with null.
        return flag instanceof RoxInt ? flag.getIntValue(null, defaultValue, null) : defaultValue;
    }

    public double getDouble(String name, final double defaultValue) {
        RoxStringBase flag = flag(name, () -> entitiesProvider.createDouble(defaultValue, new double[0]));
        return flag instanceof RoxDouble ? flag.getDoubleValue(null, defaultValue, null) : defaultValue;
    }

    private RoxStringBase flag(String name, Supplier<RoxStringBase> create) {
        // The lock makes lookup and add one step, so no two flags can be created for one name.
        synchronized (flagsRepository) {
            RoxStringBase flag = flagsRepository.getFeatureFlagByName(name);
            if (flag == null) {
                flag = create.get();
                // Named before it is added, since the repository finds flags by name.
                flag.setName(name);
                flagsRepository.addFeatureFlag(flag);
            }
            return flag;
        }
    }
}
