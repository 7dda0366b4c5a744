/*
 * The reporting flag is fixed in Options at construction, so a processor never changes whether it
 * reports; when the flag is off, every exception is dropped silently.
 */
package com.yandex.metrica.impl;

import android.support.annotation.NonNull;

/**
 * Hands exceptions on to reportError while its options allow reporting.
 */
public abstract class ExceptionProcessor implements ExceptionListener {

    public static class Options {
        private final boolean reportingEnabled;

        public Options(boolean reportingEnabled) {
            this.reportingEnabled = reportingEnabled;
        }
    }

    @NonNull
    private final Options options;

    public ExceptionProcessor(@NonNull Options options) {
        this.options = options;
    }

    @Override
    public void onException(Throwable exception) {
        if (options.reportingEnabled) {
            reportError(exception);
        }
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void reportError(Throwable exception);
}
