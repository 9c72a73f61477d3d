/*
 * Sends one blocking POST per call over HttpURLConnection and turns every outcome into a String:
 * the reply body on a 2xx status, otherwise a text whose prefix tells the kind of failure. The
 * single shared instance holds no state, so concurrent calls do not interfere. Each call opens its
 * own connection and always disconnects it. A call can block for the length of the timeouts, so
 * callers run it off the main thread.
 */
package com.telrinia.android.eztoken.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertPathValidatorException;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts requests to the gateways. Failures come back as text: "Error…" for a failed request,
 * "CertPathValidatorException…" when the server's certificate is not trusted, "socket timeout…"
 * when the server does not answer in time.
 */
public class HttpClient {

    private static final HttpClient instance = new HttpClient();
    /**
     * Applied separately to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 30000;

    private HttpClient() {
    }

    public static HttpClient getInstance(Context context) {
        return instance;
    }

    /** POSTs the body with the headers (JSON unless a Content-Type is given); returns the reply body. */
    public String post(Context context, String url, HashMap<String, String> headers, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            // Set before the caller's headers so that a Content-Type among them replaces this
            // default.
            connection.setRequestProperty("Content-Type", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 is a failure; a 404, for example, yields "Error\nHTTP
            // 404\n" followed by the error body.
            if (status / 100 != 2) {
                return "Error\nHTTP " + status + "\n" + read(connection.getErrorStream());
            }
            return read(connection.getInputStream());
        } catch (SocketTimeoutException e) {
            return "socket timeout: " + e.getMessage();
        } catch (IOException e) {
            // The cause chain is walked because the certificate failure may be wrapped inside
            // other exceptions.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof CertPathValidatorException) {
                    return "CertPathValidatorException\n" + cause.getMessage();
                }
            }
            return "Error\n" + e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when the server sent no body; that case yields an empty
        // text.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are collected first and decoded once, so a multi-byte UTF-8 character
            // split across two reads is decoded correctly.
            return bytes.toString("UTF-8");
        }
    }
}
