/*
 * Turns provided HTTP requests and their results into JSON strings for event reporting. A request
 * becomes just its id; a result adds url, status and network type names, response code, a Base64
 * body, trimmed headers and exception text. Enum values map to lowercase names through two fixed
 * tables, and a value missing from a table, like any null, drops its key because putOpt skips
 * nulls. Both public methods catch any exception and return its toString instead, so a
 * serialization failure still yields a string.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.yandex.metrica.impl.AppInfoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes provided requests and their results, for consumption by metrica library
 */
public class RequestSerializer {
    private static final Map<ProvidedRequests.Http.Result.Status, String> statusNames = Collections.unmodifiableMap(new HashMap<ProvidedRequests.Http.Result.Status, String>() {{
        put(ProvidedRequests.Http.Result.Status.COMPLETE, "complete");
        put(ProvidedRequests.Http.Result.Status.ERROR, "error");
        put(ProvidedRequests.Http.Result.Status.OFFLINE, "offline");
        put(ProvidedRequests.Http.Result.Status.INCOMPATIBLE_NETWORK_TYPE, "incompatible_network_type");
    }});
    private static final Map<com.yandex.metrica.impl.NetworkState.Type, String> networkTypeNames = Collections.unmodifiableMap(new HashMap<com.yandex.metrica.impl.NetworkState.Type, String>() {{
        put(com.yandex.metrica.impl.NetworkState.Type.WIFI, "wifi");
        put(com.yandex.metrica.impl.NetworkState.Type.CELL, "cell");
        put(com.yandex.metrica.impl.NetworkState.Type.OFFLINE, "offline");
        put(com.yandex.metrica.impl.NetworkState.Type.UNDEFINED, "undefined");
    }});

    public String serializeRequest(@NonNull ProvidedRequests.Http.Request request) {
        try {
            return new JSONObject()
                    .put("id", request.id)
                    .toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    public String serializeResult(@NonNull ProvidedRequests.Http.Result result) {
        try {
            JSONObject serialized = new JSONObject();
            // A null request makes the first field access throw, and the method returns that
            // exception's text.
            ProvidedRequests.Http.Request resultRequest = result.getRequest();

            serialized.putOpt("id", resultRequest.id);
            serialized.putOpt("url", resultRequest.url);
            serialized.putOpt("status", statusNames.get(result.getStatus()));
            serialized.putOpt("code", result.getResponseCode());

            // The response body wins; the error body is used only when the response body is empty,
            // and if both are empty there is no body key. DEFAULT Base64 output contains line
            // breaks.
            if (!AppInfoUtils.isEmptyBytes(result.getResponseBody())) {
                serialized.putOpt("body", Base64.encodeToString(result.getResponseBody(), Base64.DEFAULT));
            }
            else if (!AppInfoUtils.isEmptyBytes(result.getErrorBody())) {
                serialized.putOpt("body", Base64.encodeToString(result.getErrorBody(), Base64.DEFAULT));
            }
            // A null or empty header map yields null, so the headers key is omitted.
            serialized.putOpt("headers", headersToJson(result.getResponseHeaders()));
            Exception exception = result.getException();
            // The error value is the exception's toString, a newline, then its stack trace.
            serialized.putOpt("error", exception != null ? exception.toString() + "\n" + Log.getStackTraceString(exception) : null);
            serialized.putOpt("network_type", networkTypeNames.get(result.getNetworkType()));

            return serialized.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Builds one string per header from up to ten non-empty values, each cut to 100 characters and
     * joined by commas. A header with an empty value list is skipped, but one whose values are all
     * empty still appears with an empty string.
     */
    @Nullable
    private static JSONObject headersToJson(@Nullable Map<String, List<String>> headers) throws JSONException {
        if (!AppInfoUtils.isEmptyMap(headers)) {
            JSONObject result = new JSONObject();

            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                String name = header.getKey();
                if (!AppInfoUtils.isEmpty(header.getValue())) {
                    List<String> shrinkedValues = AppInfoUtils.<String>takeFirst(header.getValue(), 10);  // Do not allow more than 10 values to a header
                    List<String> valuesToAdd = new ArrayList<String>();
                    for (String value : shrinkedValues) {

                        if (!TextUtils.isEmpty(value)) {
                            if (value.length() > 100) {  // Do not allow more than 100 characters to a header value
                                value = value.substring(0, 100);
                            }
                            valuesToAdd.add(value);
                        }
                    }
                    // Example: values "a", "" and "b" become "a,b".
                    result.putOpt(name, TextUtils.join(",", valuesToAdd));
                }
            }

            return result;
        }
        return null;
    }
}
