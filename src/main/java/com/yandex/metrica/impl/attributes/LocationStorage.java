package com.yandex.metrica.impl.attributes;

import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

/**
 * Location fixes (LocationRecordParser's JSON) keyed by the fix time.
 */
public class LocationStorage extends TableStorage {

    LocationStorage(@NonNull SQLiteOpenHelper helper) {
        super(helper, "locations");
    }
}
