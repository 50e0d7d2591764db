/*
 * Builds URLInfo objects for the device endpoints by joining the environment's server URL with a
 * fixed path.
 */
package io.rollout.networking;

import io.rollout.client.IEnvironment;
import io.rollout.reporting.DeviceProperties;

public class URLBuilder {

    private DeviceProperties deviceProperties;
    private IEnvironment environment;

    public URLBuilder(DeviceProperties deviceProperties, IEnvironment environment){

        this.environment = environment;
        this.deviceProperties = deviceProperties;
    }

    public URLInfo buildForRequest(){
        return URLInfo.direct(environment.getServerURL(),"/device/request_configuration");
    }

    public URLInfo buildForPairing(final String deviceUUID){
        // The device UUID is inserted without encoding, so "abc" gives "/device/abc/pair".
        return URLInfo.direct(environment.getServerURL(),"/device/" + deviceUUID + "/pair");
    }

}
