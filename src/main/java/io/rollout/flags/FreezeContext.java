/*
 * Holds one flag's freeze level and frozen value. getValue computes the value and locks it as text
 * on first use, unless the level is None. unfreeze releases the lock when the requested level is
 * at or below the current one.
 */
package io.rollout.flags;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FreezeContext implements Freezable {
    /**
     * True when the context was constructed without a level; only then does freeze change the
     * level.
     */
    private final boolean usingDefaultFreeze;

    private boolean frozen;

    private String frozenValue;

    private Freeze currentFreeze = Freeze.None;
    public FreezeContext() {

        this(null);
    }

    public FreezeContext(@Nullable Freeze freeze) {
        if (freeze != null) {
            usingDefaultFreeze = false;
            currentFreeze = freeze;
        } else {
            usingDefaultFreeze = true;
        }
    }

    public boolean isFrozen() {

        return frozen;
    }

    public String getFrozenValue() {

        return frozenValue;
    }

    public boolean isUsingDefaultFreeze() {

        return usingDefaultFreeze;
    }

    @Nonnull
    public Freeze getFreeze() {

        return currentFreeze;
    }

    public void freeze(@Nonnull Freeze freeze) {
        if (freeze == null)
            throw new IllegalArgumentException("Freeze must not be null");

        if (!usingDefaultFreeze) {
            return;
        }

        currentFreeze = freeze;
    }

    public void unfreeze(@Nonnull Freeze freeze) {
        if (freeze == null)
            throw new IllegalArgumentException("Freeze must not be null");

        // Example: at UntilForeground (2), unfreeze(UntilLaunch) clears the lock since 1 <= 2, but
        // unfreeze(None) does not since 3 > 2.
        if (freeze.getLevel() <= currentFreeze.getLevel()) {

            frozen = false;
        }
    }

    public <T> T getValue(Callable<T> calc, FlagValueConverter<T> converter) {
        // At None the value is recomputed on each call and nothing is stored.
        if (currentFreeze == Freeze.None) {
            try {
                return calc.call();
            } catch (Exception ex) {
                ClientFlagUtils.handleUncheckedException(ex);
            }
        }

        if (!frozen) {
            frozen = true;

            try {
                // Stored as text through the converter and converted back on every read.
                frozenValue = converter.toStringValue(calc.call());
            } catch (Exception ex) {
                ClientFlagUtils.handleUncheckedException(ex);
            }
        }

        return converter.fromStringValue(frozenValue);
    }
}
