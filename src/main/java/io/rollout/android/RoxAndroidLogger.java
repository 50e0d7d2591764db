/*
 * Sends the SDK's log calls to Android's Log under one fixed tag. Debug and warn output is written
 * only when the global verbose level is debug, while errors are always written.
 */
package io.rollout.android;

import android.util.Log;

import io.rollout.android.client.RoxOptions;
import io.rollout.logging.RoxLogger;

/**
 * Logger implementation for Android.
 */
public class RoxAndroidLogger implements RoxLogger {
    private final static String TAG = "io.rollout";

    public RoxAndroidLogger() {
    }

    public boolean isDebugLevel()
    {
        // The static level is read again on every call, so a change to RoxOptions.verboseLevel
        // takes effect on the next log call.
        return RoxOptions.verboseLevel == RoxOptions.VerboseLevel.VERBOSE_LEVEL_DEBUG;
    }

    public void debug(String format, Object... args)
    {
        if (isDebugLevel())
        {
            // Formatting happens only inside the check, so suppressed messages skip the
            // String.format work.
            String msg = String.format(format, args);
            Log.d(TAG, msg);
        }
    }

    public void debug(String msg, Throwable throwable)
    {
        if (isDebugLevel())
        {
            Log.d(TAG, msg, throwable);
        }
    }

    public void warn(String format, Object... args)
    {
        // Warnings are also dropped unless verbosity is set to debug.
        if (isDebugLevel())
        {
            String msg = String.format(format, args);
            Log.w(TAG, msg);
        }
    }

    public void warn(String msg, Throwable throwable)
    {
        if (isDebugLevel())
        {
            Log.w(TAG, msg, throwable);
        }
    }

    public void error(String format, Object... args)
    {
        String msg = String.format(format, args);
        Log.e(TAG, msg);
    }

    public final void error(String msg, Throwable t)
    {
        Log.e(TAG, msg, t);
    }
}
