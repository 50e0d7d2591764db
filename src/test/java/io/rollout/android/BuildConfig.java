package io.rollout.android;

/**
 * Stands in for the app's generated BuildConfig, which ApplicationBuildConfig reads by the
 * application's package name; tests set the embedded configuration.
 */
public final class BuildConfig {
    public static String ROX_EMBEDDED_CONFIGURATION = null;
}
