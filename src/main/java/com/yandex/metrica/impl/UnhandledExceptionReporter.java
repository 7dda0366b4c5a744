/*
 * Sends each exception that ExceptionProcessor passes to reportError to an IReporter as an
 * unhandled exception.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.IReporter;

/**
 * Reporter for unhandled exceptions.
 */
public class UnhandledExceptionReporter extends ExceptionProcessor {

    private final IReporter reporter;

    UnhandledExceptionReporter(final IReporter reporter, final ExceptionProcessor.Options options) {
        super(options);
        this.reporter = reporter;
    }

    @Override
    void reportError(final Throwable exception) {
        // Every exception goes to the one reporter given at construction.
        reporter.reportUnhandledException(exception);
    }

}
