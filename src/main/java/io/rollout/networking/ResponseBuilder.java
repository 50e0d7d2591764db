/*
 * Fluent builder that collects a status code, headers and body bytes and creates a Response from
 * them.
 */
package io.rollout.networking;

import java.util.List;
import java.util.Map;

public class ResponseBuilder {

    private int statusCode;
    private Map<String, List<String>> headers;
    private byte[] data;

    public ResponseBuilder() {

    }

    public ResponseBuilder withStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ResponseBuilder withHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public ResponseBuilder withData(byte[] data) {
        this.data = data;
        return this;
    }

    /**
     * Unset values pass through as status code 0 and null headers and data.
     */
    public Response build() {
        return new Response(statusCode, headers, data);
    }
}
