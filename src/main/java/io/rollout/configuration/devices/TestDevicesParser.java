/*
 * Decides whether the current device is in sandbox mode by reading the "devices" section of a
 * configuration object and matching the device's distinct id against the entries under "mode".
 */
package io.rollout.configuration.devices;

import io.rollout.reporting.DeviceProperties;

import org.json.JSONObject;

public class TestDevicesParser {

    private final String modeKey = "mode";
    private final String sandboxValue = "sandbox";
    private final String devicesKey = "devices";
    private final JSONObject devicesConfig;
    private final DeviceProperties deviceProperties;

    public TestDevicesParser(JSONObject jsonObject, DeviceProperties deviceProperties) {
        // A configuration without a "devices" entry leaves devicesConfig null, which makes
        // isSandbox return false.
        devicesConfig = jsonObject.has(devicesKey) ? jsonObject.getJSONObject(devicesKey) : null;
        this.deviceProperties = deviceProperties;
    }

    public boolean isSandbox() {
        if (devicesConfig == null || !devicesConfig.has(modeKey) || devicesConfig.getJSONObject(modeKey) == null)
            return false;
        String distinctId = deviceProperties.getDistinctId();
        JSONObject modesJson = devicesConfig.getJSONObject(modeKey);

        // Sandbox only when the device id is listed under mode and its string ends with "sandbox";
        // an absent id or any other suffix gives false.
        if (modesJson.has(distinctId) && modesJson.getString(distinctId).endsWith(sandboxValue))
            return true;
        return false;
    }
}
