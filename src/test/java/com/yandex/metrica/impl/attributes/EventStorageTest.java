/*
 * Tests EventStorage on a database named "events". storeEvent creates the session row once and
 * appends events stamped with the current AppEnvironment revision. removeEvents deletes the first
 * n events of a session and type. removeSessionsExcept deletes sessions that have no events unless
 * their id is in the keep list. updateSessionTime creates a session that is missing. rows copies
 * each cursor row into ContentValues and closes the cursor, and names reads the event names of one
 * session and type.
 */
package com.yandex.metrica.impl.attributes;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.yandex.metrica.impl.AppEnvironment;
import com.yandex.metrica.impl.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventStorageTest {

    private final EventStorage storage = new EventStorage(RuntimeEnvironment.getApplication(), "events");
    /**
     * The revision is stamped on each stored event. The first test swaps it between its two
     * stores.
     */
    private AppEnvironment.Revision environment = new AppEnvironment().getRevision();

    private void store(long session, SessionType type, String name) {
        ContentValues event = new ContentValues();
        event.put("type", EventType.REGULAR.getCode());
        event.put("name", name);
        event.put("time", 1000L);
        storage.storeEvent(session, type, event, environment);
    }

    private static List<ContentValues> rows(Cursor cursor) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            CursorUtils.copyRow(cursor, values);
            rows.add(values);
        }
        // rows closes the cursor it is given, so every call needs a fresh query.
        cursor.close();
        return rows;
    }

    private List<String> names(long session, SessionType type) {
        List<String> names = new ArrayList<String>();
        for (ContentValues row : rows(storage.queryEvents(session, type))) {
            names.add(row.getAsString("name"));
        }
        return names;
    }

    @Test
    public void storesSessionOnceAndEventsInOrderWithTheirEnvironment() {
        store(7, SessionType.FOREGROUND, "first");
        environment = new AppEnvironment.Revision("{\"key\":\"value\"}", 1L);
        // The same session receives a second event under a new revision, but no second session
        // row.
        store(7, SessionType.FOREGROUND, "second");

        List<ContentValues> sessions = rows(storage.querySessions(null));
        assertEquals(1, sessions.size());
        assertEquals(7L, (long) sessions.get(0).getAsLong("id"));
        assertEquals(SessionType.FOREGROUND, SessionType.fromCode(sessions.get(0).getAsInteger("type")));
        // The session's start time is the first event's time, 1000.
        assertEquals(1000L, (long) sessions.get(0).getAsLong("start_time"));

        List<ContentValues> events = rows(storage.queryEvents(7, SessionType.FOREGROUND));
        assertEquals("first", events.get(0).getAsString("name"));
        // The first event carries the default revision, "{}" at 0.
        assertEquals(new AppEnvironment.Revision("{}", 0L), new AppEnvironment.Revision(
                events.get(0).getAsString("app_environment"), events.get(0).getAsLong("app_environment_revision")));
        assertEquals(environment, new AppEnvironment.Revision(
                events.get(1).getAsString("app_environment"), events.get(1).getAsLong("app_environment_revision")));
        // what a report unboxes is there though the event did not set it
        for (String column : new String[]{"number", "truncated", "connection_type", "encrypting_mode"}) {
            assertEquals(0, (int) events.get(1).getAsInteger(column));
        }
        // Events are filtered by session type as well as id, so the BACKGROUND side of session 7
        // is empty.
        assertTrue(names(7, SessionType.BACKGROUND).isEmpty());
    }

    @Test
    public void removesTheFirstEventsAndOnlySessionsWithoutEvents() {
        for (String name : new String[]{"a", "b", "c"}) {
            store(1, SessionType.FOREGROUND, name);
        }
        store(1, SessionType.BACKGROUND, "background");
        store(2, SessionType.FOREGROUND, "d");
        store(3, SessionType.FOREGROUND, "e");

        // Session 1 FOREGROUND drops a and b and keeps c. Sessions 2 and 3 lose their only event.
        // Session 1 BACKGROUND is untouched.
        storage.removeEvents(1, SessionType.FOREGROUND.getCode(), 2);
        storage.removeEvents(2, SessionType.FOREGROUND.getCode(), 1);
        storage.removeEvents(3, SessionType.FOREGROUND.getCode(), 1);
        assertEquals("[c]", names(1, SessionType.FOREGROUND).toString());
        assertEquals("[background]", names(1, SessionType.BACKGROUND).toString());

        // 3 is the current session: kept though empty; 2 is empty and goes; 1 still holds events
        storage.removeSessionsExcept(new long[]{3});
        List<String> left = new ArrayList<String>();
        for (ContentValues row : rows(storage.querySessions(null))) {
            left.add(row.getAsString("id") + "/" + row.getAsString("type"));
        }
        // Rows read as id/type code, with FOREGROUND as 0 and BACKGROUND as 1. Both types of
        // session 1 stay because each still has an event.
        assertEquals("[1/0, 1/1, 3/0]", left.toString());
        // With an empty keep list, the now-empty 3/0 goes too, leaving the two rows of session 1.
        storage.removeSessionsExcept(new long[0]);
        assertEquals(2, rows(storage.querySessions(null)).size());
    }

    @Test
    public void updateSessionTimeCreatesAMissingSession() {
        storage.updateSessionTime(-2, SessionType.BACKGROUND, 5000);
        // The second call updates the existing -2 row's start time from 5000 to 6000 rather than
        // adding a row.
        storage.updateSessionTime(-2, SessionType.BACKGROUND, 6000);
        store(1, SessionType.FOREGROUND, "a");

        List<ContentValues> legacy = rows(storage.querySessionsFrom(-2, null));
        assertEquals(1, legacy.size());
        assertEquals(6000L, (long) legacy.get(0).getAsLong("start_time"));
        // Only the -2 session is BACKGROUND. Session 1 was stored as FOREGROUND.
        assertEquals(1, rows(storage.querySessions(SessionType.BACKGROUND)).size());
    }
}
