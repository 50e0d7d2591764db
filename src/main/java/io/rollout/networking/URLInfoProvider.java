/*
 * Chooses which URLInfo to use for production or sandbox requests, based on polling settings and
 * whether a debugger is attached.
 */
package io.rollout.networking;

import io.rollout.reporting.DeviceProperties;

import java.net.URL;

public class URLInfoProvider {
    DeviceProperties deviceProperties;

    public URLInfoProvider(DeviceProperties deviceProperties){
        this.deviceProperties = deviceProperties;
    }

    public URLInfo forProduction(URLBuilder builder, boolean pollingDisabled){

        // The live request URL is used when a debugger is attached or polling is enabled; only
        // when polling is disabled and no debugger is attached does it ask the builder for its
        // caching URL.
        if (deviceProperties.isDebuggerAttached() || !pollingDisabled){
            return builder.buildForRequest();
        }
        else{
            return builder.buildForCaching();
        }
    }

    public URLInfo forSandbox(URL url){
        // The sandbox URL is used with an empty path, so the given URL is taken as is.
        return URLInfo.direct(url,"");
    }


}
