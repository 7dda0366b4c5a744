/*
 * Brings stored data up to the library's API level by running each registered migration step
 * between the stored version and the current one, and then records the new version. Subclasses
 * decide where the version is kept and which steps exist.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.util.SparseArray;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.impl.attributes.PreferencesStorage;

public abstract class VersionMigrator {

    public void migrate(Context context) {
        PreferencesStorage storage = new PreferencesStorage(context);
        int currentVersion = readVersion(storage);
        int apiLevel = getApiLevel();
        // Example: with a stored 3 and API level 5, the steps for 4 and 5 run if present, then 5
        // is written and committed. When the stored version is at or above the level, nothing runs
        // and nothing is written.
        if (currentVersion < apiLevel) {
            SparseArray<MigrationStep> migrations = getMigrations();
            // start from next version: [currentVersion+1; apiLevel]
            for (int version = currentVersion + 1; version <= apiLevel; version++) {
                MigrationStep migration = migrations.get(version);
                // A version with no step is skipped but still counts as passed.
                if (migration != null) {
                    migration.apply(context);
                }
            }
            writeVersion(storage, apiLevel);
            storage.commit();
        }
    }

    int getApiLevel() {
        return YandexMetrica.getLibraryApiLevel();
    }

    protected abstract int readVersion(PreferencesStorage storage);

    abstract SparseArray<MigrationStep> getMigrations();

    protected abstract void writeVersion(PreferencesStorage storage, int version);

    interface MigrationStep {
        void apply(Context context);
    }
}
