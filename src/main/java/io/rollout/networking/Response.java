/*
 * Holds one HTTP reply: status code, header map and raw body bytes, with helpers that decode the
 * body as UTF-8 text or parse it as JSON. Every helper call decodes and parses the bytes again;
 * none cache the result.
 */
package io.rollout.networking;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Response implements Serializable {

    private static final long serialVersionUID = -4621413553969908145L;

    private int statusCode;
    private Map<String, List<String>> headers;
    private byte[] data;

    public Response(int statusCode, Map<String, List<String>> headers, byte[] data) {
        this.data = data;
        this.headers = headers;
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Always decodes as UTF-8, whatever charset the reply's headers name.
     */
    public String getString() {
        return new String(getData(), StandardCharsets.UTF_8);
    }

    /**
     * org.json throws JSONException when the body is not a JSON object; getJSONArray does the same
     * for a non-array body.
     */
    public JSONObject getJSONObject() { return new JSONObject(getString()); }

    public JSONArray getJSONArray() { return new JSONArray(getString()); }

}
