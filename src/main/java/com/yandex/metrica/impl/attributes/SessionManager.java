package com.yandex.metrica.impl.attributes;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.yandex.metrica.impl.AppInfoUtils;

/**
 * Keeps the current session of a component: a new one starts when none is current or the last
 * event is older than the session timeout. Its id follows the highest stored one.
 */
public class SessionManager {
    @NonNull
    private final EventStorage eventStorage;
    @Nullable
    private ActiveSession currentSession;

    SessionManager(@NonNull EventStorage eventStorage) {
        this.eventStorage = eventStorage;
    }

    @Nullable
    public synchronized ActiveSession getCurrentSession() {
        return currentSession;
    }

    @NonNull
    synchronized ActiveSession sessionAt(long time, int timeoutSeconds) {
        if (currentSession == null || time - currentSession.getLastEventTime() > timeoutSeconds * 1000L) {
            currentSession = new ActiveSession(nextId(), time);
        }
        return currentSession;
    }

    private long nextId() {
        long id = currentSession == null ? 0 : currentSession.getId();
        Cursor sessions = eventStorage.querySessions(null);
        try {
            if (sessions.moveToLast()) {
                id = Math.max(id, sessions.getLong(sessions.getColumnIndexOrThrow("id")));
            }
        } finally {
            AppInfoUtils.closeQuietly(sessions);
        }
        return id + 1;
    }
}
