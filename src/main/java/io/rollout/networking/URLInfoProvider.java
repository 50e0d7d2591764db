package io.rollout.networking;

import io.rollout.reporting.DeviceProperties;

import java.net.URL;

public class URLInfoProvider {
    DeviceProperties deviceProperties;

    public URLInfoProvider(DeviceProperties deviceProperties){
        this.deviceProperties = deviceProperties;
    }

    public URLInfo forProduction(URLBuilder builder, boolean pollingDisabled){

        URLInfo urlInfo;
        if (deviceProperties.isDebuggerAttached() || !pollingDisabled){
            urlInfo = builder.buildForRequest();
        }
        else{
            urlInfo = builder.buildForCaching();
        }
        return urlInfo;
    }

    public URLInfo forSandbox(URL url){
        URLInfo urlInfo = URLInfo.direct(url,"");
        return urlInfo;
    }


}
