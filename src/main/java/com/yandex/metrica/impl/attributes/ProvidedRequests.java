/*
 * Value types for an HTTP request the app made itself and its outcome: Request names the call by
 * id and URL, and Result pairs that Request with a Status and whatever the response gave. Every
 * field is final and set only in a constructor; Result keeps its byte arrays and header map as
 * given, so changes the caller makes to them later show through the getters.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.NetworkState;

import java.util.List;
import java.util.Map;

/**
 * Requests the app makes itself and reports through ProvidedRequestReporter.
 */
public final class ProvidedRequests {

    public static final class Http {

        /**
         * Identifies one call by the caller's own id and its URL; both are non-null and fixed once
         * built.
         */
        public static final class Request {
            @NonNull
            public final String id;
            @NonNull
            public final String url;

            public Request(@NonNull String id, @NonNull String url) {
                this.id = id;
                this.url = url;
            }
        }

        public static final class Result {

            /**
             * The outcome class of the attempt; the constructor checks no link between the status
             * and which of the nullable fields are set.
             */
            public enum Status {
                COMPLETE,
                ERROR,
                OFFLINE,
                INCOMPATIBLE_NETWORK_TYPE
            }

            @NonNull
            private final Request request;
            @NonNull
            private final Status status;
            /**
             * Boxed so that null can mean no response code, apart from every number.
             */
            @Nullable
            private final Integer responseCode;
            @Nullable
            private final byte[] responseBody;
            @Nullable
            private final byte[] errorBody;
            /**
             * Each header name maps to a list, since HTTP allows a header to repeat with several
             * values.
             */
            @Nullable
            private final Map<String, List<String>> responseHeaders;
            @Nullable
            private final Exception exception;
            @Nullable
            private final NetworkState.Type networkType;

            /**
             * Takes every field at once; only the request and the status are declared non-null,
             * and each of the other six may be null.
             */
            public Result(@NonNull Request request,
                          @NonNull Status status,
                          @Nullable Integer responseCode,
                          @Nullable byte[] responseBody,
                          @Nullable byte[] errorBody,
                          @Nullable Map<String, List<String>> responseHeaders,
                          @Nullable Exception exception,
                          @Nullable NetworkState.Type networkType) {
                this.request = request;
                this.status = status;
                this.responseCode = responseCode;
                this.responseBody = responseBody;
                this.errorBody = errorBody;
                this.responseHeaders = responseHeaders;
                this.exception = exception;
                this.networkType = networkType;
            }

            @NonNull
            public Request getRequest() {
                return request;
            }

            @NonNull
            public Status getStatus() {
                return status;
            }

            @Nullable
            public Integer getResponseCode() {
                return responseCode;
            }

            @Nullable
            public byte[] getResponseBody() {
                return responseBody;
            }

            @Nullable
            public byte[] getErrorBody() {
                return errorBody;
            }

            @Nullable
            public Map<String, List<String>> getResponseHeaders() {
                return responseHeaders;
            }

            @Nullable
            public Exception getException() {
                return exception;
            }

            @Nullable
            public NetworkState.Type getNetworkType() {
                return networkType;
            }
        }
    }
}
