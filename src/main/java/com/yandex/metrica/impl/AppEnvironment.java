package com.yandex.metrica.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Name-value pairs that describe the app's environment and go with every report. Each change makes
 * a new revision; events are stamped with the revision current when they are stored.
 */
public class AppEnvironment {

    public static final class Revision {
        @NonNull
        public final String value;
        @Nullable
        public final Long revision;

        public Revision(@NonNull String value, @Nullable Long revision) {
            this.value = value;
            this.revision = revision;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Revision that = (Revision) obj;
            return value.equals(that.value)
                    && (revision == null ? that.revision == null : revision.equals(that.revision));
        }

        @Override
        public int hashCode() {
            return 31 * value.hashCode() + (revision != null ? revision.hashCode() : 0);
        }
    }

    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private long revision;

    // Nothing in the library turns sending off yet.
    public boolean isSendingDisabled() {
        return false;
    }

    @NonNull
    public synchronized Revision getRevision() {
        return new Revision(new JSONObject(values).toString(), revision);
    }
}
