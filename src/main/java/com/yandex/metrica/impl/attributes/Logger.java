package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.util.Log;

/**
 * The library's log, written to the Android log under the tag "AppMetrica". Off by default.
 */
public class Logger {

    private static final String TAG = "AppMetrica";

    private static final Logger INSTANCE = new Logger();

    private volatile boolean enabled;

    @NonNull
    public static Logger getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void info(@NonNull String message) {
        Log.i(TAG, message);
    }

    /**
     * One line per event of the session, only when the logger is enabled.
     */
    public void logSession(@NonNull RequestProto.Report.Session session, @NonNull String message) {
        if (enabled) {
            for (RequestProto.Report.Session.Event event : session.events) {
                info(message + ": session " + session.id + ", event " + event.name + " of type " + event.type);
            }
        }
    }
}
