/*
 * Reports the events stored under session id -2, which the base ReportTask skips as a sentinel,
 * and writes them into the report under session id 0. createLegacyFactory returns a factory that
 * builds this task instead of a plain ReportTask.
 */
package com.yandex.metrica.impl;

import com.yandex.metrica.impl.attributes.ReportingComponent;

@Deprecated
public class LegacyReportTask extends BackgroundReportTask {

    public LegacyReportTask(final ReportingComponent storageProvider) {
        super(storageProvider);
    }

    @Override
    protected long getLowerBound() {
        return -2L;
    }

    @Override
    protected long getUpperBound() {
        return 0L;
    }

    public static ReportTaskFactory createLegacyFactory() {
        return new LegacyReportTaskFactory();
    }

    static class LegacyReportTaskFactory extends ReportTaskFactory {
        @Override
        ReportTask create(final ReportingComponent storageProvider) {
            return new LegacyReportTask(storageProvider);
        }
    }
}
