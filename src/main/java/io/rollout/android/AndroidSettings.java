/*
 * Resolves the API key and target environment for the SDK on Android from the constructor
 * arguments and the app manifest's meta-data, then answers the Settings queries the core reads.
 * All resolution happens once in the constructor, and afterwards only the environment can be
 * replaced. Caching, state sending and analytics stay enabled, and periodic fetch is turned off.
 */
package io.rollout.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import io.rollout.client.Environment;
import io.rollout.client.IEnvironment;
import io.rollout.client.ProxyConfig;
import io.rollout.client.SelfManagedEnvironment;
import io.rollout.client.SelfManagedOptions;
import io.rollout.client.Settings;

public class AndroidSettings implements Settings {

    private Context context;
    private String roxKey;
    private IEnvironment environment;

    public AndroidSettings(Context context, String roxKey, SelfManagedOptions selfManagedOptions, ProxyConfig proxyConfig) {
        this.context = context;

        String roxKeyFromMetaData = null;
        String environmentFromMetaData = null;

        // If the package is not found, both meta-data values stay null, so the explicit arguments
        // and the defaults decide.
        try {
            final PackageManager pm = context.getPackageManager();
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (applicationInfo.metaData != null) {
                roxKeyFromMetaData = applicationInfo.metaData.getString("rox.apiKey");
                environmentFromMetaData = applicationInfo.metaData.getString("rox.environment");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do here
        }

        // An explicit key wins; the manifest's rox.apiKey is used only when none was passed, and
        // the key stays null if neither exists.
        if (roxKey == null && roxKeyFromMetaData != null) {
            roxKey = roxKeyFromMetaData;
        }

        // Self-managed options take precedence over the manifest's rox.environment, which is
        // looked up by name with valueOf; with neither, production is used.
        IEnvironment environmentInstance = Environment.PRODUCTION;
        if (selfManagedOptions != null) {
            environmentInstance = new SelfManagedEnvironment(selfManagedOptions);
        } else if (environmentFromMetaData != null) {
            environmentInstance = Environment.valueOf(environmentFromMetaData);

            // A manifest value of LOCAL is swapped for the Android-specific local environment.
            if (environmentInstance == Environment.LOCAL)
                environmentInstance = Environment.ANDROID_LOCAL;
        }

        this.roxKey = roxKey;

        this.environment = environmentInstance;
        // The proxy config is applied to whichever environment was chosen, even when it is null.
        this.environment.setProxyConfig(proxyConfig);
    }

    @Override
    public IEnvironment getRolloutEnvironment() {
        return environment;
    }

    @Override
    public void setRolloutEnvironment(IEnvironment newEnvironment) {
        this.environment = newEnvironment;
    }

    @Override
    public String getRoxKey() {
        return roxKey;
    }

    @Override
    public boolean isCachingDisabled() {
        return false;
    }

    @Override
    public boolean isStateSenderCachingDisabled() {
        return false;
    }

    @Override
    public boolean shouldNotPerformPeriodicFetch() {
        return true;
    }

    @Override
    public boolean shouldNotSendState() {
        return false;
    }

    @Override
    public boolean shouldNotSendAnalytics() {
        return false;
    }

    @Override
    public String getWritableCachePath() {
        // Uses the app's private files directory; a subclass in another package, say
        // com.example.sdk, gets filesDir + "/com.example.sdk" because getClass() reports the
        // runtime class.
        final String packageLocalPath = this.context.getFilesDir().getAbsolutePath();
        final String packageName = this.getClass().getPackage().getName();

        if (packageName.equals("io.rollout.android")) {
            return packageLocalPath;
        }
        else {
            return packageLocalPath + "/" + packageName;
        }
    }
}
