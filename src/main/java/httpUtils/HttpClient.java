/*
 * Sends GET and POST requests over HttpURLConnection and returns the status code and the UTF-8
 * body as strings. For 4xx and 5xx codes it reads the error stream, so a failed status is returned
 * rather than thrown. Both methods go through open for method, timeouts, headers and proxy choice,
 * then through read for the response.
 */
package httpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClient {
    public HttpResponse sendPostRequest(String url, Map<String, String> headers, int connectTimeout, int readTimeout, boolean useProxy, String body) throws IOException {
        HttpURLConnection connection = open(url, "POST", headers, connectTimeout, readTimeout, useProxy);
        // This must come before getOutputStream, which throws for a connection that doesn't allow
        // output.
        connection.setDoOutput(true);
        // Closing the stream completes the body before read asks for the response code.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    public HttpResponse sendGetRequest(String url, Map<String, String> params, Map<String, String> headers, int connectTimeout, int readTimeout, boolean useProxy) throws IOException {
        StringBuilder fullUrl = new StringBuilder(url);
        if (params != null) {
            char separator = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                fullUrl.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        return read(open(fullUrl.toString(), "GET", headers, connectTimeout, readTimeout, useProxy));
    }

    private HttpURLConnection open(String url, String method, Map<String, String> headers, int connectTimeout, int readTimeout, boolean useProxy) throws IOException {
        URL target = new URL(url);
        // false passes Proxy.NO_PROXY, which connects directly whatever the JVM proxy settings
        // are; true leaves the default proxy selection.
        HttpURLConnection connection = (HttpURLConnection) (useProxy ? target.openConnection() : target.openConnection(Proxy.NO_PROXY));
        connection.setRequestMethod(method);
        // A negative timeout keeps the connection's default; zero means wait without limit.
        if (connectTimeout >= 0) {
            connection.setConnectTimeout(connectTimeout);
        }
        if (readTimeout >= 0) {
            connection.setReadTimeout(readTimeout);
        }
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        return connection;
    }

    private HttpResponse read(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // getInputStream throws for codes of 400 and above, and getErrorStream can return null,
        // hence the null check below.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream; the buffer is never empty, so read
                // never returns 0 here.
                for (int n; (n = stream.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
        }
        return new HttpResponse(String.valueOf(code), new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}
