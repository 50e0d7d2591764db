package io.rollout.flags;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Higher levels unfreeze fewer flags: None releases only None, UntilLaunch releases all.
 */
public interface FlagFreezeManager {
    /**
     * Same as calling {@link #unfreeze(String)} with namespace = null
     */
    void unfreeze();

    /**
     * Same as calling {@link #unfreeze(String, Freeze)} with freeze = {@link Freeze#UntilLaunch}
     */
    void unfreeze(@Nullable String namespace);

    /**
     * Same as calling {@link #unfreeze(String, Freeze)} with namespace = null
     */
    void unfreeze(@Nonnull Freeze freeze);

    /**
     * Unfreezes the flags of the given namespace (all flags when null)
     * whose freeze level is not lower than the given freeze level.
     */
    void unfreeze(@Nullable String namespace, @Nonnull Freeze freeze);

    /**
     * Same as calling {@link #unfreezeFlagWithName(String, Freeze)} with freeze = {@link Freeze#UntilLaunch}
     */
    void unfreezeFlagWithName(@Nonnull String flagName);

    /**
     * Unfreezes a single flag.
     * The flag is unfrozen only if the freeze level provided is not higher than the flag's freeze level
     */
    void unfreezeFlagWithName(@Nonnull String flagName, @Nonnull Freeze freeze);
}
