/*
 * Sends three kinds of events about provided HTTP requests to a shared internal reporter:
 * scheduling, sending and outcome. Schedule and send events carry only the request id as JSON,
 * while result events carry the full serialized result.
 */
package com.yandex.metrica.impl.attributes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

/**
 * Used to report provided-request-related information to the metrica library
 */
public class ProvidedRequestReporter {
    @NonNull private final RequestSerializer serializer;
    @NonNull private final com.yandex.metrica.InternalReporter reporter;

    public ProvidedRequestReporter(@NonNull Context context) {
        // Takes the reporter from ReporterProvider's static cache, so every instance built this
        // way uses that cache's reporter.
        this(new RequestSerializer(), ReporterProvider.getReporter(context));
    }

    @VisibleForTesting
    ProvidedRequestReporter(@NonNull RequestSerializer requestSerializer, @NonNull com.yandex.metrica.InternalReporter metricaReporter) {
        serializer = requestSerializer;
        reporter = metricaReporter;
    }

    public void reportRequestResult(@NonNull ProvidedRequests.Http.Result requestResult) {
        reporter.reportEvent("provided_request_result", serializer.serializeResult(requestResult));
    }
    public void reportRequestSchedule(@NonNull ProvidedRequests.Http.Request request) {
        reporter.reportEvent("provided_request_schedule", serializer.serializeRequest(request));
    }
    public void reportRequestSend(@NonNull ProvidedRequests.Http.Request request) {
        reporter.reportEvent("provided_request_send", serializer.serializeRequest(request));
    }
}
