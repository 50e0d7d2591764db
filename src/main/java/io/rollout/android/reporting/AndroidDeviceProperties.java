/*
 * Collects Android device, locale and app details into a string map for reporting. The constructor
 * fills the map once through populateProperties, and getQueryStringParts refills it before
 * returning, overwriting each key in place. The getters read single entries back from that same
 * map. getCustomProperties wraps a subset of the entries as typed custom properties with a "rox."
 * prefix. Keys come from two sources: the shared PropertyType for common entries and
 * AndroidProperty for Android-only ones.
 */
package io.rollout.android.reporting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.rollout.android.client.RoxOptions;
import io.rollout.properties.CustomProperty;
import io.rollout.reporting.DeviceProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *  Responsible for retrieving device properties for Android clients.
 */

public class AndroidDeviceProperties implements DeviceProperties {

    /**
     * Used by populateProperties for the content resolver, the window service and the package
     * manager on every refresh.
     */
    private Context context;
    private String rolloutKey;
    /**
     * One mutable map shared by every getter. Entries are replaced but never removed, so keys
     * persist across refreshes.
     */
    private Map<String, String> properties;
    /**
     * Fallback platform name used when the options supply none; getOriginalPlatform always returns
     * it.
     */
    private final String platformName = "Android";
    private final RoxOptions sdkOptions;

    /**
     * Android-only property keys. toString yields the wire key, e.g. SCREEN_WIDTH gives
     * "screen_width".
     */
    public enum AndroidProperty {
        MANUFACTURER("manufacturer"),
        OS_VER("os_version"),
        MODEL("model"),
        DEVICE_NAME("device_name"),
        SCREEN_HEIGHT("screen_height"),
        SCREEN_WIDTH("screen_width"),
        LANG("language"),
        COUNTRY("country");
        private final String value;


        private AndroidProperty(final String val) {
            value = val;
        }


        @Override
        public final String toString() {
            return value;
        }
    }

    /**
     *
     * @return A Map containing all of the device's properties.
     */
    public Map<String, String> getAllProperties() {
        // Returns the live map, not a copy, so a later refresh changes what callers already hold.
        return properties;
    }

    /**
     *
     * @return A Map containing all of the device's properties, refreshed before returning.
     */
    public Map<String, String> getQueryStringParts() {
        // Refreshing first picks up changes such as a new default locale or new display metrics
        // before the map is returned.
        populateProperties();
        return getAllProperties();
    }

    public AndroidDeviceProperties(String rolloutKey, Context context, RoxOptions sdkOptions) {
        this.context = context;
        this.rolloutKey = rolloutKey;
        this.sdkOptions = sdkOptions;
        this.properties = new HashMap<>();
        // Filling the map here means the getters return values even if getQueryStringParts is
        // never called. Any exception from getAppVersion escapes the constructor.
        populateProperties();
    }

    private void setProperty(String key, String val) {
        properties.put(key, val);
    }

    private String getProperty(PropertyType propType) {
        return properties.get(propType.toString());
    }

    private void populateProperties() {
        // A platform set in the options wins over the Android default.
        setProperty(PropertyType.PLATFORM.toString(), sdkOptions.getPlatform() != null ? sdkOptions.getPlatform() : platformName);
        setProperty(PropertyType.APP_RELEASE.toString(), getAppVersion());
        setProperty(PropertyType.APP_KEY.toString(), rolloutKey);
        setProperty(PropertyType.LANG.toString(), Locale.getDefault().getLanguage());
        // ANDROID_ID from the secure settings serves as the distinct id and is stored as returned,
        // which may be null.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        setProperty(PropertyType.DISTINCT_ID.toString(), id);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Fills the metrics from the default display. heightPixels and widthPixels are pixel
        // counts stored as decimal text, e.g. 1920 becomes "1920".
        display.getMetrics(displayMetrics);
        setProperty(AndroidProperty.SCREEN_HEIGHT.toString(), Integer.toString(displayMetrics.heightPixels));
        setProperty(AndroidProperty.SCREEN_WIDTH.toString(), Integer.toString(displayMetrics.widthPixels));
        setProperty(AndroidProperty.MANUFACTURER.toString(), Build.MANUFACTURER);
        setProperty(AndroidProperty.MODEL.toString(), Build.MODEL);
        // The device name is taken from Build.PRODUCT.
        setProperty(AndroidProperty.DEVICE_NAME.toString(), Build.PRODUCT);
        setProperty(AndroidProperty.COUNTRY.toString(), Locale.getDefault().getCountry());
        setProperty(AndroidProperty.OS_VER.toString(), android.os.Build.VERSION.RELEASE);

        // The library and API versions are fixed literals and are not read at runtime.
        setProperty(PropertyType.LIB.toString(), "5.0.6");
        setProperty(PropertyType.API.toString(), "1.8.0");
    }

    /**
     * Returns the version from the options when one is set. Otherwise it returns the package's
     * versionName, with null mapped to an empty string. A missing package surfaces as a
     * RuntimeException that wraps NameNotFoundException.
     */
    private String getAppVersion() {
        if (sdkOptions != null && sdkOptions.getVersion() != null) {
            return sdkOptions.getVersion();
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Rox: could not get version name", e);
        }
    }

    /**
     *
     * @return The distinct id of this device.
     */
    public String getDistinctId() {
        return getProperty(PropertyType.DISTINCT_ID);
    }

    /**
     *
     * @return The SDK's version.
     */
    public String getLibVersion() {
        return getProperty(PropertyType.LIB);
    }

    /**
     *
     * @return The API version reported by this SDK.
     */
    public String getApiVersion() {
        // Same lookup as getProperty(PropertyType.API), done directly on the map.
        return properties.get(PropertyType.API.toString());
    }

    /**
     *
     * @return The rollout Key of this application.
     */
    public String getRolloutKey() {
        return rolloutKey;
    }

    /**
     *
     * @return A human friendly name for this platform.
     */
    public String getOriginalPlatform() {
        // Always returns the constant, even when the PLATFORM entry holds a platform taken from
        // the options.
        return platformName;
    }

    /**
     *
     * @return A list of properties to report as part of the device information.
     */
    @Override
    public List<CustomProperty<?>> getCustomProperties() {

        // Builds ten properties from the map's values at the time of the call, so call it after a
        // refresh to see fresh data. The distinct id appears twice, once plainly and once under an
        // "internal." segment. The screen sizes are typed INT although they are stored as strings.
        // Arrays.asList returns a fixed-size list.
        return Arrays.asList(
                new CustomProperty<String>(withRoxPrefix(AndroidProperty.OS_VER.toString()), CustomProperty.Type.SEMVER, properties.get(AndroidProperty.OS_VER.toString())),
                new CustomProperty<String>(withRoxPrefix(PropertyType.APP_RELEASE.toString()), CustomProperty.Type.SEMVER, properties.get(PropertyType.APP_RELEASE.toString())),
                new CustomProperty<String>(withRoxPrefix(PropertyType.DISTINCT_ID.toString()), CustomProperty.Type.STRING, properties.get(PropertyType.DISTINCT_ID.toString())),
                new CustomProperty<String>(withRoxPrefix("internal." + PropertyType.DISTINCT_ID.toString()), CustomProperty.Type.STRING, properties.get(PropertyType.DISTINCT_ID.toString())),
                new CustomProperty<String>(withRoxPrefix("internal." + PropertyType.LIB.toString()), CustomProperty.Type.SEMVER, properties.get(PropertyType.LIB.toString())),
                new CustomProperty<String>(withRoxPrefix("internal." + PropertyType.API.toString()), CustomProperty.Type.SEMVER, properties.get(PropertyType.API.toString())),
                new CustomProperty<String>(withRoxPrefix(PropertyType.PLATFORM.toString()), CustomProperty.Type.STRING, properties.get(PropertyType.PLATFORM.toString())),
                new CustomProperty<String>(withRoxPrefix(PropertyType.LANG.toString()), CustomProperty.Type.STRING, properties.get(PropertyType.LANG.toString())),
                new CustomProperty<String>(withRoxPrefix(AndroidProperty.SCREEN_HEIGHT.toString()), CustomProperty.Type.INT, properties.get(AndroidProperty.SCREEN_HEIGHT.toString())),
                new CustomProperty<String>(withRoxPrefix(AndroidProperty.SCREEN_WIDTH.toString()), CustomProperty.Type.INT, properties.get(AndroidProperty.SCREEN_WIDTH.toString()))
        );
    }

    /**
     * Prepends "rox.", e.g. "os_version" becomes "rox.os_version".
     */
    private static String withRoxPrefix(String name) {
        return "rox." + name;
    }
}
