/*
 * Pairs a base URL with a path and records whether the pair is for a cached source; only the two
 * static factories can create one, setting fromCache to false or true.
 */
package io.rollout.networking;

import java.net.URL;

public class URLInfo {

    private URL url;
    private String path;
    private boolean fromCache;

    private URLInfo(URL url, String path, boolean fromCache)
    {
        this.url = url;
        this.path = path;
        this.fromCache = fromCache;
    }

    public static URLInfo direct(URL url, String path)
    {
        return new URLInfo(url,path,false);
    }

    public static URLInfo fromCache(URL url, String path)
    {
        return new URLInfo(url,path,true);
    }

    public URL getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public boolean isFromCache() { return fromCache; }
}
