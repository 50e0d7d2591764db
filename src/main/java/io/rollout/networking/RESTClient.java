/*
 * Sends HTTP requests against a base URL, either on the calling thread or on a new thread that
 * reports back through a Request.Handler. performRequest opens the connection, through an HTTP
 * proxy when Core provides one, copies the request's headers and method, writes a body only for
 * POST, reads the whole reply into a Response and, if an analytics object is present, reports the
 * elapsed time.
 */
package io.rollout.networking;

import io.rollout.client.Core;
import io.rollout.client.ProxyConfig;
import io.rollout.reporting.DeviceAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class RESTClient {

    private DeviceAnalytics analytics;
    private URL baseURL;

    public RESTClient() {

    }

    public RESTClient(URL baseURL) {
        this.baseURL = baseURL;
    }

    public URL getBaseURL() {
        return this.baseURL;
    }

    /**
     * Starts a new thread per call and returns at once; the handler runs on that background
     * thread, not the caller's. Only IOException and GeneralSecurityException reach onError,
     * always with a null response; other exceptions end the thread without calling the handler.
     */
    public void performAsyncRequest(final Request request, final Request.Handler handler) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = performRequest(request);
                    handler.onResponse(response);
                } catch (IOException e) {
                    handler.onError(new RequestError(e), null);
                } catch (GeneralSecurityException e) {
                    handler.onError(new RequestError(e), null);
                }
            }
        };

        new Thread(runnable).start();
    }

    public Response performRequest(final Request request) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        final URL url = new URL(getBaseURL().toString() + request.getPath());
        final ProxyConfig proxyConfig = Core.getProxyConfig();
        final HttpURLConnection connection = (HttpURLConnection) (proxyConfig == null ? url.openConnection()
                : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()))));
        // The start time is taken after opening the connection object; the measured span covers
        // setup, body write and the full read.
        final long startTime = System.currentTimeMillis();
        // TLS checks are relaxed only for HTTPS connections whose base host is one of the two
        // names listed in isLocalhost.
        if (isLocalhost(connection)) {
            UnsafeURLConnectionAdapter.makeUnsafe((HttpsURLConnection) connection);
        }
        Map<String, String> headers = request.getRequestProperties();
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }

        connection.setRequestMethod(request.getMethod().toString());
        // Read timeout 10 seconds and connect timeout 15 seconds, in milliseconds.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);

        connection.setDoInput(true);

        // A null POST body is sent as zero bytes so getOutputStream is still opened and the
        // request goes out as a POST with a body.
        if (request.getMethod().compareTo(Request.Method.POST) == 0) {
            connection.setDoOutput(true);
            byte[] content = request.getBodyContent();
            if (content == null) {
                content = new byte[]{};
            }
            OutputStream os = connection.getOutputStream();
            os.write(content);
            os.flush();
            os.close();
        }

        // HttpURLConnection's getInputStream throws IOException for error statuses such as 404 or
        // 500, so those never become a Response here and reach the caller as an exception.
        final byte[] data = readAll(connection.getInputStream());
        final Response response = new ResponseBuilder().
                withStatusCode(connection.getResponseCode()).
                withHeaders(connection.getHeaderFields()).
                withData(data).
                build();
        final long finishTime = System.currentTimeMillis();
        if (analytics != null) {
            analytics.reportAnalytic("network_latency", "fetch_data", url.toString(), Long.toString(finishTime - startTime));
        }
        return response;
    }

    /**
     * Compares the base URL's host, not the request URL's, against the two names; the host check
     * is case-insensitive only for the first name.
     */
    private boolean isLocalhost(HttpURLConnection connection) {
        final String host = getBaseURL().getHost();
        return (connection instanceof HttpsURLConnection)
                && host != null
                && ("localhost.rollout.io".equalsIgnoreCase(host) ||
                "10.0.2.2".equals(host)
        );
    }

    /**
     * Copies the stream in chunks of up to 65535 bytes until read returns -1, then closes the
     * input; an empty stream yields an empty array.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        final int READ_CHUNK_SIZE = 65535;
        byte[] buffer = new byte[READ_CHUNK_SIZE];

        int read = 0;

        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        output.flush();
        input.close();

        return output.toByteArray();
    }
}
