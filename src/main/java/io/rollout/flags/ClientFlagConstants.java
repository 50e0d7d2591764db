/*
 * Evaluation-context keys for the override and freeze switches, plus the default unfreeze level.
 */
package io.rollout.flags;

public final class ClientFlagConstants {
    public static final String USE_OVERRIDES = "shouldUseOverrides";
    public static final String USE_FREEZE = "shouldUseFlagFreeze";

    public static final Freeze DEFAULT_FREEZE = Freeze.UntilLaunch;
}
