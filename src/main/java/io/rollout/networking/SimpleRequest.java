/*
 * Plain Request implementation that stores a method, path, body and header map as given. A null
 * header map is replaced by an empty one, so getRequestProperties never returns null.
 */
package io.rollout.networking;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SimpleRequest implements Request {

    private String path;
    private Method method;

    private byte[] bodyContent;
    /**
     * Protected so subclasses can reach the stored map directly.
     */
    protected Map<String, String> requestProperties;

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public byte[] getBodyContent() throws IOException {
        return bodyContent;
    }

    public SimpleRequest(final Method method, final String path, final byte[] bodyContent,
                         final Map<String, String> requestProperties) {
        this.method = method;
        this.path = path;
        this.bodyContent = bodyContent;
        if (requestProperties == null) {
            this.requestProperties = new HashMap<String, String>();
        } else {
            this.requestProperties = requestProperties;
        }
    }

    @Override
    public Map<String, String> getRequestProperties() {
        // Returns a read-only view: callers cannot change it, but changes to the map passed into
        // the constructor still show through.
        return Collections.unmodifiableMap(requestProperties);
    }
}
