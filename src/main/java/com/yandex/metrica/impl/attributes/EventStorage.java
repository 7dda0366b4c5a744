package com.yandex.metrica.impl.attributes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.AppEnvironment;

/**
 * A component's stored sessions and events, kept until they are sent. A session is identified by
 * its id and type; its events are read in the order they were stored.
 */
public class EventStorage extends SQLiteOpenHelper {

    public EventStorage(@NonNull Context context, @Nullable String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sessions (id INTEGER NOT NULL, type INTEGER NOT NULL,"
                + " start_time INTEGER NOT NULL, PRIMARY KEY (id, type))");
        // The columns a report reads as numbers are never null.
        db.execSQL("CREATE TABLE events (session_id INTEGER NOT NULL, session_type INTEGER NOT NULL,"
                + " type INTEGER NOT NULL, custom_type INTEGER, name TEXT, value TEXT,"
                + " time INTEGER NOT NULL, number INTEGER NOT NULL DEFAULT 0,"
                + " cell_info TEXT, location_info TEXT, wifi_network_info TEXT, error_environment TEXT,"
                + " user_info TEXT, truncated INTEGER NOT NULL DEFAULT 0,"
                + " connection_type INTEGER NOT NULL DEFAULT 0, cellular_connection_type TEXT,"
                + " wifi_access_point TEXT, profile_id TEXT, encrypting_mode INTEGER NOT NULL DEFAULT 0,"
                + " first_occurrence_status INTEGER, app_environment TEXT NOT NULL DEFAULT '{}',"
                + " app_environment_revision INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The sessions of the filter's type, or all of them when it is null, by id.
     */
    public Cursor querySessions(@Nullable SessionType filter) {
        return filter == null
                ? getReadableDatabase().query("sessions", null, null, null, null, null, "id, type")
                : getReadableDatabase().query("sessions", null, "type = ?",
                        new String[]{String.valueOf(filter.getCode())}, null, null, "id, type");
    }

    /**
     * The session rows of this id, of the filter's type when it is not null.
     */
    public Cursor querySessionsFrom(long id, @Nullable SessionType filter) {
        return filter == null
                ? getReadableDatabase().query("sessions", null, "id = ?",
                        new String[]{String.valueOf(id)}, null, null, "type")
                : getReadableDatabase().query("sessions", null, "id = ? AND type = ?",
                        new String[]{String.valueOf(id), String.valueOf(filter.getCode())}, null, null, null);
    }

    public Cursor queryEvents(long sessionId, @NonNull SessionType type) {
        return getReadableDatabase().query("events", null, "session_id = ? AND session_type = ?",
                new String[]{String.valueOf(sessionId), String.valueOf(type.getCode())}, null, null, "rowid");
    }

    /**
     * Sets the session's start time, storing the session when it is missing.
     */
    public void updateSessionTime(long id, @NonNull SessionType type, long time) {
        ContentValues values = new ContentValues();
        values.put("start_time", time);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (db.update("sessions", values, "id = ? AND type = ?",
                    new String[]{String.valueOf(id), String.valueOf(type.getCode())}) == 0) {
                values.put("id", id);
                values.put("type", type.getCode());
                db.insertOrThrow("sessions", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the event under its session, storing the session (starting at the event's time) when
     * it is missing. The event is stamped with the app environment it was made in.
     */
    public void storeEvent(long sessionId, @NonNull SessionType sessionType, @NonNull ContentValues event,
                           @NonNull AppEnvironment.Revision environment) {
        ContentValues session = new ContentValues();
        session.put("id", sessionId);
        session.put("type", sessionType.getCode());
        session.put("start_time", event.getAsLong("time"));
        ContentValues row = new ContentValues(event);
        row.put("session_id", sessionId);
        row.put("session_type", sessionType.getCode());
        row.put("app_environment", environment.value);
        if (environment.revision != null) {
            row.put("app_environment_revision", environment.revision);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.insertWithOnConflict("sessions", null, session, SQLiteDatabase.CONFLICT_IGNORE);
            db.insertOrThrow("events", null, row);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the first count events of the session, in the order queryEvents reads them.
     */
    public void removeEvents(long sessionId, int typeCode, int count) {
        SQLiteStatement statement = getWritableDatabase().compileStatement("DELETE FROM events WHERE rowid IN"
                + " (SELECT rowid FROM events WHERE session_id = ? AND session_type = ? ORDER BY rowid LIMIT ?)");
        try {
            statement.bindLong(1, sessionId);
            statement.bindLong(2, typeCode);
            statement.bindLong(3, count);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * Removes the sessions whose ids are not kept, except those that still hold events: those
     * events are sent later under their session.
     */
    public void removeSessionsExcept(@NonNull long[] keep) {
        StringBuilder sql = new StringBuilder("DELETE FROM sessions WHERE NOT EXISTS (SELECT 1 FROM events"
                + " WHERE session_id = sessions.id AND session_type = sessions.type)");
        if (keep.length > 0) {
            sql.append(" AND id NOT IN (?");
            for (int i = 1; i < keep.length; i++) {
                sql.append(", ?");
            }
            sql.append(')');
        }
        SQLiteStatement statement = getWritableDatabase().compileStatement(sql.toString());
        try {
            for (int i = 0; i < keep.length; i++) {
                statement.bindLong(i + 1, keep[i]);
            }
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
