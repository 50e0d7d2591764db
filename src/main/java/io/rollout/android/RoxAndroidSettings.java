package io.rollout.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import io.rollout.client.Environment;
import io.rollout.client.RoxSettings;

/**
 * Settings implementation for Android.
 */
public class RoxAndroidSettings implements RoxSettings {
    private Context context;
    private String roxKey;
    private Environment environment;

    public RoxAndroidSettings(Context context) {
        this.context = context;
        // If the package lookup fails, roxKey and environment both stay null.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            roxKey = ai.metaData == null ? null : ai.metaData.getString("rox.apiKey");
            String environmentString = ai.metaData == null ? null : ai.metaData.getString("rox.environment");
            // A missing "rox.environment" falls back to PRODUCTION; an unrecognized name makes
            // valueOf throw IllegalArgumentException, which the catch below does not handle.
            environment = environmentString == null ? Environment.PRODUCTION : Environment.valueOf(environmentString);
            // LOCAL is remapped so Android builds use the ANDROID_LOCAL variant.
            if (environment == Environment.LOCAL) {
                environment = Environment.ANDROID_LOCAL;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    /**
     * Returns the rollout environment configured by the user
     *
     * @return rollout environment
     */
    @Override
    public Environment getRolloutEnvironment() {
        return environment;
    }

    /**
     * Returns the Rollout key
     *
     * @return rollout key
     */
    public String getRoxKey() {
        return roxKey;
    }

    /**
     * Returns the writable cache path
     *
     * @return cache path
     */
    public String getWritableCachePath() {
        // The app-private files directory needs no storage permission.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns if caching should be disabled
     *
     * @return should disable caching
     */
    public boolean isCachingDisabled() {
        return false;
    }

    /**
     * Returns if this should perform periodic fetch
     *
     * @return should perform periodic fetch
     */
    public boolean shouldPerformPeriodicFetch() {
        return false;
    }
}
