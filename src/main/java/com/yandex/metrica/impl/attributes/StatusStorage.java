package com.yandex.metrica.impl.attributes;

import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

/**
 * Records of the networks around (LocationRecordParser's JSON) keyed by the collection time.
 */
public class StatusStorage extends TableStorage {

    StatusStorage(@NonNull SQLiteOpenHelper helper) {
        super(helper, "networks");
    }
}
