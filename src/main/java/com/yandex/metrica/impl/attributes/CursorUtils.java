package com.yandex.metrica.impl.attributes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public final class CursorUtils {

    private CursorUtils() {
    }

    /**
     * Copies the cursor's current row; values are read back through ContentValues' conversions.
     */
    public static void copyRow(Cursor cursor, ContentValues values) {
        DatabaseUtils.cursorRowToContentValues(cursor, values);
    }
}
