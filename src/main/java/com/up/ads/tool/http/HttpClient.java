/*
 * Holds one blocking HTTP helper, request, which HttpUtils also calls, plus a small builder for
 * GET. request opens a connection, applies method, timeouts and headers, and writes a body when
 * one is given. It then requires status 200, reads the whole reply into memory and always
 * disconnects, even when it throws.
 */
package com.up.ads.tool.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A plain GET: instance().url(u)[.connectTimeout(ms)][.readTimeout(ms)].build().execute().
 * A reply other than 200 throws.
 */
public class HttpClient {
    private String url;
    /**
     * Both timeouts default to 10 seconds unless the builder setters change them.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 10000;

    public static HttpClient instance() {
        return new HttpClient();
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    public HttpClient connectTimeout(int ms) {
        connectTimeout = ms;
        return this;
    }

    public HttpClient readTimeout(int ms) {
        readTimeout = ms;
        return this;
    }

    public HttpClient build() {
        // Returns the same object; it only ends the builder chain.
        return this;
    }

    public String execute() throws IOException {
        // The reply bytes are decoded as UTF-8, whatever charset the server declares.
        return new String(request(url, "GET", null, null, connectTimeout, readTimeout), StandardCharsets.UTF_8);
    }

    static byte[] request(String url, String method, byte[] body, Map<String, String> headers,
                          int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null) {
                // setDoOutput must precede getOutputStream. The body is written before the status
                // is read, because asking for the response code sends the request.
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
            }
            // Any status but 200, including other 2xx codes, throws with the code and URL in the
            // message.
            if (conn.getResponseCode() != 200) {
                throw new IOException("http " + conn.getResponseCode() + " " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end of the stream; until then the loop copies the reply
                // in chunks of up to 8192 bytes.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }
}
