/*
 * Sends SDK log messages to Android's Log under the tag "io.rollout", filtered by the verbose
 * level fixed at construction. Debug and warning output appear only at the debug verbose level,
 * while both error overloads always write.
 */
package io.rollout.android;

import android.util.Log;

import io.rollout.android.client.RoxOptions;
import io.rollout.logging.Logger;

public class AndroidLogger implements Logger {

    private final RoxOptions.VerboseLevel verboseLevel;



    public AndroidLogger(final RoxOptions.VerboseLevel verboseLevel)
    {
        this.verboseLevel = verboseLevel;
    }

    /**
     * True only for VERBOSE_LEVEL_DEBUG; any other level, including silent or null, suppresses
     * both debug and warn output.
     */
    public boolean isDebugLevel() {
        return  verboseLevel == RoxOptions.VerboseLevel.VERBOSE_LEVEL_DEBUG;
    }

    @Override
    public void debug(String message) {
        if (isDebugLevel()) {
            Log.d("io.rollout", message);
        }
    }

    public void debug(String message, Throwable e) {
        if (isDebugLevel()) {
            Log.d("io.rollout", message, e);
        }
    }

    public void warn(String message) {
        if (isDebugLevel()) {
            Log.w("io.rollout", message);
        }
    }

    public void warn(String message, Throwable e) {
        if (isDebugLevel()) {
            Log.w("io.rollout", message, e);
        }
    }

    public void error(String message) {
        Log.e("io.rollout", message);
    }

    public final void error(String message, Throwable e) {
        Log.e("io.rollout", message, e);
    }
}
