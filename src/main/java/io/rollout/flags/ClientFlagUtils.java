/*
 * Static helpers shared by the freeze and override managers. The set and unfreeze helpers silently
 * skip flags that lack the matching interface, so callers can pass any RoxStringBase.
 */
package io.rollout.flags;

public final class ClientFlagUtils {
    /**
     * Always throws: runtime exceptions are rethrown unchanged and checked ones are wrapped, so
     * callers never continue past this call.
     */
    public static void handleUncheckedException(Exception exception) {
        if (exception instanceof RuntimeException) {
            throw (RuntimeException) exception;
        } else {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Rejects only null; empty names pass.
     */
    public static void checkFlagName(String flagName) {
        if (flagName == null) {
            throw new IllegalArgumentException("flag name cannot be null");
        }
    }

    public static void setFreeze(RoxStringBase roxFlag, Freeze freeze) {
        if (roxFlag instanceof Freezable) {
            ((Freezable) roxFlag).freeze(freeze);
        }
    }

    public static void unfreezeFlag(RoxStringBase roxFlag, Freeze freeze) {
        if (roxFlag instanceof Freezable) {
            ((Freezable) roxFlag).unfreeze(freeze);
        }
    }

    public static void setOverrides(RoxStringBase roxFlag, FlagOverrides overrides) {
        if (roxFlag instanceof Overridable) {
            ((Overridable) roxFlag).setOverrides(overrides);
        }
    }
}
