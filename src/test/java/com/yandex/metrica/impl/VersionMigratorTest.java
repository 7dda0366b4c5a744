/*
 * Tests VersionMigrator.migrate through an anonymous subclass. The stored version is an int under
 * "version" in PreferencesStorage, defaulting to 1. There are five steps keyed 1 to 5 that record
 * themselves or throw, and the API level is 4. The first test shows that the steps above the
 * stored version, up to the API level, run in order and only once. The second shows that a
 * throwing step leaves the stored version unchanged, so the next migrate starts over.
 */
package com.yandex.metrica.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.SparseArray;

import com.yandex.metrica.impl.attributes.PreferencesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VersionMigratorTest {

    /**
     * applied records the steps that ran, in order. A step whose number is in failing throws
     * instead.
     */
    private final List<Integer> applied = new ArrayList<>();
    private final List<Integer> failing = new ArrayList<>();

    private final VersionMigrator migrator = new VersionMigrator() {
        @Override
        protected int readVersion(PreferencesStorage storage) {
            // The default of 1 applies when nothing has been stored yet, so step 1 never runs.
            return storage.getInt("version", 1);
        }

        @Override
        SparseArray<MigrationStep> getMigrations() {
            SparseArray<MigrationStep> steps = new SparseArray<>();
            // There are five steps, but step 5 is above the API level of 4 and never runs.
            for (int version = 1; version <= 5; version++) {
                // A final copy per iteration is needed for the anonymous class to capture it.
                final int step = version;
                steps.put(step, new MigrationStep() {
                    @Override
                    public void apply(Context context) {
                        if (failing.contains(step)) {
                            throw new IllegalStateException("step " + step);
                        }
                        applied.add(step);
                    }
                });
            }
            return steps;
        }

        @Override
        int getApiLevel() {
            return 4;
        }

        @Override
        protected void writeVersion(PreferencesStorage storage, int version) {
            storage.putInt("version", version);
        }
    };

    @Test
    public void stepsAboveTheStoredVersionRunInOrderOnce() {
        // The first call runs steps 2, 3 and 4 (above 1, up to 4). The second finds version 4 and
        // runs nothing.
        migrator.migrate(RuntimeEnvironment.getApplication());
        migrator.migrate(RuntimeEnvironment.getApplication());
        assertEquals("[2, 3, 4]", applied.toString());
        assertEquals(4, new PreferencesStorage(RuntimeEnvironment.getApplication()).getInt("version", 0));
    }

    @Test
    public void failedStepLeavesTheVersionSoTheMigrationRunsAgain() {
        // Step 3 throws after step 2 has been recorded, and the exception comes out of migrate.
        failing.add(3);
        try {
            migrator.migrate(RuntimeEnvironment.getApplication());
            fail();
        } catch (IllegalStateException expected) {
            failing.clear();
        }
        // The rerun starts again at step 2, giving [2, 2, 3, 4]. So version 2 was not stored after
        // step 2 succeeded.
        migrator.migrate(RuntimeEnvironment.getApplication());
        assertEquals("[2, 2, 3, 4]", applied.toString());
    }
}
