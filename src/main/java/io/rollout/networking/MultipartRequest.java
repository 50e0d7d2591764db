/*
 * Builds a multipart/form-data POST body. The constructor puts a Content-Type header carrying a
 * per-request boundary into the request properties, and getBodyContent writes one part per form
 * field, then one part per file with its bytes, then the closing delimiter, all as UTF-8 text
 * around the raw file bytes.
 */
package io.rollout.networking;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A POST whose body is multipart/form-data: one part for each form field and each file.
 */
public class MultipartRequest extends SimpleRequest {

    /**
     * A random UUID makes the boundary unlikely to occur in field values or file contents.
     */
    private final String boundary = "rox-" + UUID.randomUUID();
    private final Map<String, String> formFields;
    private final Map<String, File> fileParts;

    public MultipartRequest(final Method method, final String path, final Map<String, String> headers,
                            final Map<String, String> formFields, final Map<String, File> fileParts) {
        // The headers are copied before being handed to the superclass, so the caller's map is not
        // the one passed on.
        super(method, path, null, headers == null ? null : new HashMap<>(headers));
        // The header must name the same boundary the body uses, or the receiver cannot split the
        // parts.
        this.requestProperties.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Null maps become empty, so a request with neither gives a body of just the closing
        // delimiter.
        this.formFields = formFields == null ? new HashMap<String, String>() : formFields;
        this.fileParts = fileParts == null ? new HashMap<String, File>() : fileParts;
    }

    @Override
    public byte[] getBodyContent() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : formFields.entrySet()) {
            // A field "key" with value "abc" gives "--rox-<uuid>", then Content-Disposition with
            // name="key", a blank line, then "abc".
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n");
            write(body, field.getValue() + "\r\n");
        }
        for (Map.Entry<String, File> file : fileParts.entrySet()) {
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            // The whole file is read into memory; an IOException from the read leaves
            // getBodyContent by its throws clause.
            body.write(Files.readAllBytes(file.getValue().toPath()));
            write(body, "\r\n");
        }
        // The trailing "--" after the boundary marks the end of the last part.
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream body, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }
}
