/*
 * Implements StorageItem over one SQLite table named by the subclass, with an integer primary key
 * column and a text value column; the constructor creates the table if it is absent. Each method
 * is synchronized on the instance, so reads, inserts and deletes through one object never
 * interleave, and each call takes its database from the open helper. Inserts also stamp an
 * in-memory last-insert time, which is held in the field alone and not written to the table.
 */
package com.yandex.metrica.impl.attributes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.yandex.metrica.impl.AppInfoUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A StorageItem kept in one SQLite table of key and value.
 */
abstract class TableStorage implements StorageItem {

    @NonNull
    private final SQLiteOpenHelper helper;
    @NonNull
    private final String table;
    // A store just opened has not aged yet.
    private long lastInsertTime = System.currentTimeMillis();

    TableStorage(@NonNull SQLiteOpenHelper helper, @NonNull String table) {
        this.helper = helper;
        this.table = table;
        helper.getWritableDatabase().execSQL(
                "CREATE TABLE IF NOT EXISTS " + table + " (key INTEGER PRIMARY KEY, value TEXT)");
    }

    @Override
    public synchronized int getRecordsCount() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
    }

    @Override
    public synchronized long getLastInsertTime() {
        return lastInsertTime;
    }

    @NonNull
    @Override
    public synchronized Map<Long, String> readRecords(int limit) {
        Map<Long, String> records = new LinkedHashMap<Long, String>();
        Cursor cursor = null;
        try {
            // Rows come back in ascending key order, at most limit of them, and the LinkedHashMap
            // keeps that order for callers; for example, stored keys 5, 2 and 9 with a limit of 2
            // give {2, 5}.
            cursor = helper.getReadableDatabase().rawQuery(
                    "SELECT key, value FROM " + table + " ORDER BY key LIMIT ?",
                    new String[]{String.valueOf(limit)});
            while (cursor.moveToNext()) {
                records.put(cursor.getLong(0), cursor.getString(1));
            }
        } finally {
            AppInfoUtils.closeQuietly(cursor);
        }
        return records;
    }

    @Override
    public synchronized void insert(long key, @NonNull String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE makes a second insert under key 7 overwrite the first value instead of
        // failing.
        helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        lastInsertTime = System.currentTimeMillis();
    }

    @Override
    public synchronized void deleteUpTo(long key) {
        // A key of Long.MIN_VALUE deletes nothing; any other key removes every row whose key is at
        // or below it.
        if (key != Long.MIN_VALUE) {
            helper.getWritableDatabase().delete(table, "key <= ?", new String[]{String.valueOf(key)});
        }
    }
}
