/*
 * Describes a request that RESTClient can send: its path, method, optional body and header map,
 * plus the Handler callback used for asynchronous replies.
 */
package io.rollout.networking;

import java.io.IOException;
import java.util.Map;

public interface Request {

    /**
     * toString returns the plain verb, which RESTClient passes to setRequestMethod.
     */
    static public enum Method {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE");
        private final String value;

        private Method(final String newValue) {
            value = newValue;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

     public interface Handler {

        void onResponse(Response response);

        /**
         * RESTClient calls this with a null response when the request failed with an exception.
         */
        void onError(RequestError error, Response response);

    }

    String getPath();

    Method getMethod();

    byte[] getBodyContent() throws IOException;

    Map<String, String> getRequestProperties();
}
