/*
 * Performs one HTTP exchange with HttpURLConnection for a NetworkRequest and writes the code, body
 * and headers back into it. The request is reset, then prepared and started, then its headers and,
 * for method code 2, its body are sent. Any exception ends the exchange with the reset values
 * kept, and an opened connection is disconnected in the finally block.
 */
package com.yandex.metrica.impl;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Does one HTTP exchange for a request and stores the answer in it. It never throws: a request that
 * could not be sent keeps response code 0.
 */
public class RequestSender {
    private static final int TIMEOUT_MILLIS = 30000;

    public void send(@NonNull NetworkRequest request) {
        // Reset first, so a failure at any later step leaves no answer from an earlier send of the
        // same request.
        request.setResponseCode(0);
        request.setResponseBody(null);
        request.setResponseHeaders(null);
        HttpURLConnection connection = null;
        try {
            request.prepare();
            request.onStart();
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (Map.Entry<String, List<String>> header : request.getHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            // Method code 2 is sent as POST with the request body; any other value is sent as GET
            // with no body.
            if (request.getHttpMethod() == 2) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.getRequestBody());
                out.close();
            } else {
                connection.setRequestMethod("GET");
            }
            int code = connection.getResponseCode();
            // getInputStream throws on error codes, so codes of 400 and above are read from the
            // error stream instead, which may be null and then gives an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            request.setResponseBody(in == null ? new byte[0] : readAll(in));
            request.setResponseHeaders(connection.getHeaderFields());
            // The code is set last, so it stays 0 if reading the body or the headers throws.
            request.setResponseCode(code);
        } catch (Exception e) {
            // Left at code 0.
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes it in the finally block, even
     * when a read fails.
     */
    private static byte[] readAll(@NonNull InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
