/*
 * Flags whose value can be locked at a freeze level and released.
 */
package io.rollout.flags;

import javax.annotation.Nonnull;

/**
 * Represents a freezable object
 */
public interface Freezable {
    void freeze(@Nonnull Freeze freeze);
    void unfreeze(@Nonnull Freeze freeze);
    Freeze getFreeze();
}
