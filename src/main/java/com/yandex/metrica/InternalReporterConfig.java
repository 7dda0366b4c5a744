/*
 * Immutable reporter settings built once through Builder. The API key is fixed when the builder is
 * created, and the reports limit stays 0 unless withReportsLimit sets it.
 */
package com.yandex.metrica;

import android.support.annotation.NonNull;

/**
 * How a reporter is activated.
 */
public class InternalReporterConfig {
    @NonNull
    public final String apiKey;
    // Stored events that make a send; 0 leaves sending to the send scheduler.
    public final int reportsLimit;

    private InternalReporterConfig(@NonNull Builder builder) {
        apiKey = builder.apiKey;
        reportsLimit = builder.reportsLimit;
    }

    @NonNull
    public static Builder newBuilder(@NonNull String apiKey) {
        return new Builder(apiKey);
    }

    public static class Builder {
        @NonNull
        private final String apiKey;
        private int reportsLimit;

        private Builder(@NonNull String apiKey) {
            this.apiKey = apiKey;
        }

        /**
         * The value is stored as given with no range check; a later call replaces an earlier one.
         */
        @NonNull
        public Builder withReportsLimit(int reportsLimit) {
            this.reportsLimit = reportsLimit;
            return this;
        }

        @NonNull
        public InternalReporterConfig build() {
            return new InternalReporterConfig(this);
        }
    }
}
