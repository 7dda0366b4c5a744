/*
 * Robolectric tests of DetailActivity for the Castle Siege map, which offers two packs; only the
 * first of them downloads. Each test opens the activity with the map in its intent, then clicks a
 * row's button and drains the main looper. Results are read from the button label, the latest
 * toast, the file on external storage, the saved flags in preferences, and the intents or
 * permission requests that the shadow activity recorded.
 */
package app.mods.mine.weapons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.mods.mine.weapons.activity.DetailActivity;
import app.mods.mine.weapons.model.MapDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import standin.FileServer;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * The three image names set the page count checked below, and the second pack name makes row 1
     * the download that fails.
     */
    private static final MapDetails MAP = new MapDetails("castle_siege", "Castle Siege",
            new ArrayList<>(Arrays.asList("1.png", "2.png", "3.png")),
            new String[]{"castle_siege.mcworld", "missing.mcworld"});
    private static final String PACK = "castle_siege.mcworld";
    private FileServer files;
    private DetailActivity activity;

    @Before
    public void setUp() throws Exception {
        // Downloads come from this server over stubs/addons: the saved bytes are compared with the
        // file there, and stopping the server makes a download fail.
        files = new FileServer(new File("stubs/addons"));
        files.useAsProxy();
        // Downloads run on the calling thread, so a click finishes before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    @After
    public void tearDown() {
        files.stop();
    }

    private void open() {
        Bundle b = new Bundle();
        b.putParcelable("mapDetails", MAP);
        // The map is nested twice under mapDetails, with the parcelable inside a Bundle that goes
        // into the intent under the same key; setup takes the activity to resumed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("mapDetails", b);
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private View row(int position) {
        // Takes a laid-out child by index, which equals the adapter position while the list is
        // unscrolled, as it is in these tests.
        RecyclerView downloads = activity.findViewById(R.id.rvDownloads);
        return downloads.getChildAt(position);
    }

    private String clickButton(int position) {
        row(position).findViewById(R.id.btnDownload).performClick();
        // Idling runs what the download posted back to the main thread, so the label read next
        // reflects the finished download.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) row(position).findViewById(R.id.tvDownload)).getText().toString();
    }

    private File packOnDisk() {
        // This is where a saved pack is expected: maps/castle_siege.mcworld inside the app's
        // folder on external storage.
        return new File(Environment.getExternalStorageDirectory(), "app.mods.mine.weapons/maps/" + PACK);
    }

    @Test
    public void screenshotsPageThroughTheMapsImages() {
        open();
        ViewPager images = activity.findViewById(R.id.vpImages);
        assertEquals(3, images.getAdapter().getCount());
    }

    @Test
    public void downloadSavesThePackAndTurnsTheButtonIntoInstall() throws Exception {
        open();
        assertEquals("Download", ((TextView) row(0).findViewById(R.id.tvDownload)).getText().toString());
        assertEquals("Install", clickButton(0));

        assertArrayEquals(Files.readAllBytes(new File("stubs/addons/castle_siege/" + PACK).toPath()),
                Files.readAllBytes(packOnDisk().toPath()));
        // Two flags are written: one per map (castle_siege_saved) and one per pack, whose key is
        // the map id, the pack name and saved joined with underscores.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("castle_siege_saved", 0));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("castle_siege_" + PACK + "_saved", 0));
    }

    @Test
    public void aPackSentWithoutALengthIsSavedWhole() throws Exception {
        // The server then sends the pack without a length, so saving can't rely on a known size.
        files.chunked = true;
        open();
        assertEquals("Install", clickButton(0));
        assertArrayEquals(Files.readAllBytes(new File("stubs/addons/castle_siege/" + PACK).toPath()),
                Files.readAllBytes(packOnDisk().toPath()));
    }

    // The list is changed while the pack downloads, so its row has no position when the data is saved.
    @Test
    public void aDownloadSavesTheClickedPackWhenTheListChangesMeanwhile() throws Exception {
        // Download tasks are queued here instead of run, so the list can change between the click
        // and the download.
        final List<Runnable> downloads = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                downloads.add(command);
            }
        });
        open();
        row(0).findViewById(R.id.btnDownload).performClick();
        ((RecyclerView) activity.findViewById(R.id.rvDownloads)).getAdapter().notifyDataSetChanged();
        downloads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(packOnDisk().isFile());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("castle_siege_" + PACK + "_saved", 0));
    }

    @Test
    public void failedDownloadsTellWhy() throws Exception {
        open();
        // Row 1 fails: its label stays Download and no storage permission is requested.
        assertEquals("Download", clickButton(1));
        assertEquals("Проверьте подключение к интернету", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // A file where the maps folder belongs: the pack can't be saved.
        File maps = packOnDisk().getParentFile();
        // Replacing the folder with a file of the same name makes the save fail; because of the
        // &&, the assert fails if either step fails.
        assertTrue(maps.delete() && maps.createNewFile());
        assertEquals("Download", clickButton(0));
        assertEquals("Для скачивания необходим доступ к памяти телефона", ShadowToast.getTextOfLatestToast());
        // A failed save asks for both external storage permissions, write first and then read.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        files.stop();
        assertEquals("Download", clickButton(0));
        assertEquals("Проверьте подключение к интернету", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installOpensTheSavedPackInTheGame() throws Exception {
        // Creating the pack file and setting its per-pack flag before opening makes row 0 start as
        // Install.
        packOnDisk().getParentFile().mkdirs();
        packOnDisk().createNewFile();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("castle_siege_" + PACK + "_saved", 1).commit();
        open();

        assertEquals("Install", clickButton(0));
        // Without the game package installed, the click only shows a toast and starts no activity.
        assertEquals("Please install Minecraft!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.mojang.minecraftpe";
        // Registering this package with the shadow package manager counts as the game being
        // installed.
        shadowOf(activity.getPackageManager()).installPackage(game);
        clickButton(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The pack is handed over as a content URI from the app's provider, and read permission is
        // granted to the receiving app.
        assertEquals("content://app.mods.mine.weapons.provider/maps/" + PACK, view.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // With activity checking on, Robolectric throws when no activity resolves a started
        // intent, so the click ends in the no-handler toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickButton(0);
        assertEquals("No handler for this type of file.", ShadowToast.getTextOfLatestToast());
    }
}
