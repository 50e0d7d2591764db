package io.rollout.networking;

import io.rollout.client.Environment;
import io.rollout.reporting.DeviceProperties;

import java.net.MalformedURLException;
import java.net.URL;

public class URLBuilder {

    private DeviceProperties deviceProperties;
    private Environment environment;
    private final String productionUrl = "https://s3.amazonaws.com/rox-conf.rollout.io/v1/production";

    public URLBuilder(DeviceProperties deviceProperties, Environment environment){

        this.environment = environment;
        this.deviceProperties = deviceProperties;
    }

    public URLInfo buildForRequest(){
        URLInfo urlInfo = URLInfo.direct(environment.getServerURL(),"/device/request_configuration");
        return urlInfo;
    }

    public URLInfo buildForCaching(){
        URLInfo urlInfo = null;
        try {
            urlInfo = URLInfo.fromCache(new URL(productionUrl),"/" + this.deviceProperties.getBUID());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        return urlInfo;
    }

    public URLInfo buildForPairing(final String deviceUUID){
        URLInfo urlInfo = URLInfo.direct(environment.getServerURL(),"/device/" + deviceUUID + "/pair");
        return urlInfo;
    }

}
