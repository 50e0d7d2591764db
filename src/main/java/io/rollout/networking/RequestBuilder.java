/*
 * Fluent builder that assembles a Request from a path, method, headers, query parameters and
 * either a raw body or multipart form fields and files. build appends the query parameters to the
 * path and returns a SimpleRequest for a raw body or a MultipartRequest once any form field or
 * file part was added. Call order matters: the last of withBodyContent or a multipart method
 * decides which kind is built.
 */
package io.rollout.networking;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestBuilder {

    private String path = "";
    private Request.Method method;
    private Map<String, String> headers = new HashMap<String, String>();
    private byte[] bodyContent;

    private boolean multipart;
    private Map<String, String> formFields;
    private Map<String, File> fileParts;
    private Map<String, String> queryParameters = new HashMap<String, String>();

    public RequestBuilder() {

    }

    public RequestBuilder withMethod(final Request.Method method) {
        this.method = method;
        return this;
    }

    public RequestBuilder withPath(final String path) {
        this.path = path;
        return this;
    }

    /**
     * Clears the multipart mode but keeps any form fields, file parts and the POST method that
     * earlier multipart calls set.
     */
    public RequestBuilder withBodyContent(final byte[] bodyContent) {
        this.multipart = false;
        this.bodyContent = bodyContent;
        return this;
    }

    /**
     * Adding a form field switches to multipart mode and forces POST, overriding any method set
     * before; a later withMethod call can change it again.
     */
    public RequestBuilder withFormField(final String key, final String value) {
        this.multipart = true;
        this.method = Request.Method.POST;
        if (this.formFields == null) {
            this.formFields = new HashMap<String, String>();
        }
        this.formFields.put(key, value);
        return this;
    }

    public RequestBuilder withFilePart(final String key, final File value) {
        this.multipart = true;
        this.method = Request.Method.POST;
        if (this.fileParts == null) {
            this.fileParts = new HashMap<String, File>();
        }
        this.fileParts.put(key, value);
        return this;
    }

    /**
     * Replaces the default map with the caller's own map, so later withHeader calls write into
     * that map; passing null makes a later withHeader throw NullPointerException.
     */
    public RequestBuilder withHeaders(final Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public RequestBuilder withQueryParameters(final Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
        return this;
    }

    public RequestBuilder withHeader(final String key, final String value) {
        this.headers.put(key, value);
        return this;
    }

    /**
     * Keys are appended as given while values are URL-encoded as UTF-8 and a null value becomes
     * "key=". For example path "/a?x=1" with {b: "c d"} gives "/a?x=1&b=c+d"; with no "?" in the
     * path the separator is "?" instead. Parameters follow the map's iteration order.
     */
    public Request build() throws UnsupportedEncodingException {
        String fullPath = path;

        if (!queryParameters.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(path);
            if (this.path.contains("?")) {
                stringBuilder.append('&');
            } else {
                stringBuilder.append('?');
            }

            for (Iterator<Map.Entry<String, String>> it = queryParameters.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<String, String> next = it.next();
                stringBuilder.append(next.getKey())
                        .append('=')
                        .append(next.getValue() == null ? "" : URLEncoder.encode(next.getValue(), "UTF-8"));

                if (it.hasNext()) {
                    stringBuilder.append('&');
                }
            }
            fullPath = stringBuilder.toString();
        }

        if (!multipart) {
            return new SimpleRequest(this.method, fullPath, bodyContent, headers);
        } else {
            return new MultipartRequest(this.method, fullPath, headers, formFields, fileParts);
        }
    }
}
