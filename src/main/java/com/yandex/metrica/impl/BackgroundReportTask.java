/*
 * Reports the events stored under one fixed session id through the ReportTask pipeline. Events are
 * read from the session at getLowerBound and written into the report under getUpperBound. Before
 * the normal load, it looks for session rows from the lower bound. If there are none but
 * background-type events exist under that id, it sets that session's time to the current clock and
 * then runs the normal load. Both bounds are Long.MIN_VALUE here, so subclasses pick real ids by
 * overriding them.
 */
package com.yandex.metrica.impl;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.yandex.metrica.impl.attributes.ReportingComponent;
import com.yandex.metrica.impl.attributes.RequestProto;
import com.yandex.metrica.impl.attributes.SessionType;

@Deprecated
class BackgroundReportTask extends ReportTask {

    public BackgroundReportTask(ReportingComponent storageProvider) {
        super(storageProvider);
    }

    protected long getLowerBound() {
        return Long.MIN_VALUE;
    }

    protected long getUpperBound() {
        return Long.MIN_VALUE;
    }

    @Override
    protected ReportBatch loadEvents() {
        Cursor firstCheckCursor = null;
        Cursor secondCheckCursor = null;
        try {
            firstCheckCursor = queryEvents();
            if (firstCheckCursor == null ||
                    !firstCheckCursor.moveToFirst() || firstCheckCursor.getCount() == 0) {
                // Reached only when no session row was found. Any exception in these checks is
                // swallowed, and the normal load still runs.
                secondCheckCursor = eventStorage.queryEvents(getLowerBound(), SessionType.BACKGROUND);
                if (secondCheckCursor != null && secondCheckCursor.moveToFirst() && secondCheckCursor.getCount() > 0) {
                    eventStorage.updateSessionTime(getLowerBound(), SessionType.BACKGROUND, System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            AppInfoUtils.closeQuietly(firstCheckCursor);
            AppInfoUtils.closeQuietly(secondCheckCursor);
        }
        // super.loadEvents calls back into queryEvents, isSentinelId and loadEventRecord as
        // overridden here.
        return super.loadEvents();
    }

    @Override
    protected Cursor queryEvents() {
        return eventStorage.querySessionsFrom(
                getLowerBound(),
                sessionFilter
        );
    }

    @Override
    protected Cursor queryEventsByType(final long bound, final SessionType type) {
        // The bound argument is ignored, so events always come from the session at getLowerBound.
        return eventStorage.queryEvents(
                getLowerBound(),
                type
        );
    }

    @Override
    protected boolean isSentinelId(final long id) {
        // No id is skipped, so the session at the lower bound is read even when it is -2, which
        // the base class skips.
        return false;
    }

    @Override
    protected EventResult loadEventRecord(final long currentEventId,
                                          RequestProto.Report.Session.SessionDescription encodedReadableEvent) {
        // Passes getUpperBound in place of the session id, so the session is reported under the
        // upper bound while queryEventsByType still reads from the lower bound.
        return super.loadEventRecord(getUpperBound(), encodedReadableEvent);
    }

    @NonNull
    @Override
    public String describe() {
        // For example, " [-2]" is appended for LegacyReportTask.
        return super.describe() + " [" + getLowerBound() + "]";
    }
}
