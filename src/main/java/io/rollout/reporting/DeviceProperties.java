/*
 * Describes the device and app data to be reported, with enums naming the wire keys for that data
 * and the app environment values. getAllProperties gives that data as key-value strings, and the
 * accessors give the library version, rollout key and distinct id. The error reporter uses the
 * first two for its notifier version and user id.
 */
package io.rollout.reporting;

import io.rollout.properties.CustomProperty;

import java.util.List;
import java.util.Map;

public interface DeviceProperties {
  /**
   * Each constant's toString is its wire key, which can differ from the constant name: LANG gives
   * "language" and BUILD gives "rollout_build".
   */
  enum PropertyType {
    CACHE_MISS_URL("cache_miss_url"),
    DEBUGGER_ATTACHED("debugger_attached"),
    IS_EMULATOR("is_emulator"),
    LANG("language"),
    COUNTRY("country"),
    PACKAGE_NAME("package_name"),
    VERSION("version_name"),
    LIB("lib_version"),
    BUILD("rollout_build"),
    API("api_version"),
    BUID("buid"),
    buidGeneratorsList("buid_generators_list"),
    APP_VERSION("app_version"),
    APP_RELEASE("app_release"),
    MANUFACTURER("manufacturer"),
    OS("os"),
    OS_VER("os_version"),
    MODEL("model"),
    DEVICE_NAME("device_name"),
    SCREEN_HEIGHT("screen_height"),
    SCREEN_WIDTH("screen_width"),
    DISTINCT_ID("distinct_id"),
    APP_KEY("app_key"),
    rolloutDisabledInitialState("rollout_disabled_initial_state"),
    APP_ENVIRONMENT("app_environment"),
    FEATURE_FLAGS("feature_flags"),
    REMOTE_VARIABLES("remoteVariables"),
    CUSTOM_PROPERTIES("custom_properties"),
    TEST_DEVICE("test_device"),
    PLATFORM("platform"),
    SLICE_ID("sliceId");


    private final String value;

    PropertyType(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return this.value;
    }
  }

  Map<String, String> getAllProperties();

  /**
   * toString yields the value sent for the app environment, such as "app_environment_other" for
   * OTHER.
   */
  enum AppEnvironment {
    OTHER("app_environment_other"),
    STORE("app_environment_appstore");

    private final String value;

    AppEnvironment(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return this.value;
    }
  }

  String getLibVersion();
  String getRolloutKey();
  String getDistinctId();

  /**
   * The device's own properties, named "rox.*", as conditions read them.
   */
  List<CustomProperty<?>> getCustomProperties();
}
