/*
 * Robolectric tests of MainActivity's pager tabs: index 0 lists all maps, 1 saved maps, 2
 * favourites, and 3 and 4 link to other apps. Each test launches an activity, switches the pager
 * to a tab and reads the creator text of each laid-out row in that tab's list. Clicks are checked
 * through the intent the shadow activity recorded. Preferences and files written earlier in a test
 * are seen by later launches in the same test.
 */
package app.mods.mine.weapons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import app.mods.mine.weapons.activity.DetailActivity;
import app.mods.mine.weapons.activity.MainActivity;
import app.mods.mine.weapons.model.MapDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The rows of a page, as they are shown. */
    private static RecyclerView page(MainActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(page, false);
        // Idling lets the page switch and the fragment's first layout run before its view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, and each
        // page's root view is the list.
        return (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // On the map pages this view holds the map title, which is what the assertions
            // compare.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text_view_creator)).getText().toString());
        }
        return rows;
    }

    @Test
    public void allMapsPageListsEveryMap() {
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Skywars Islands", "Castle Siege", "Parkour Tower"), rows(page(activity, 0)));
    }

    @Test
    public void savedPageListsMapsWithAPackOnDiskAndClearsStaleFlags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File maps = new File(Environment.getExternalStorageDirectory(), "app.mods.mine.weapons/maps");
        maps.mkdirs();
        // Castle Siege gets a pack file on disk to back its flag; parkour_tower gets a flag but no
        // file.
        new File(maps, "castle_siege_weapons.mcpack").createNewFile();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("castle_siege_saved", 1).putInt("parkour_tower_saved", 1).commit();

        assertEquals(Arrays.asList("Castle Siege"), rows(page(launch(), 1)));
        // The -1 default tells a flag rewritten to 0 apart from a removed one, so this checks that
        // the stale flag was reset to 0 and not deleted.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("parkour_tower_saved", -1));
    }

    @Test
    public void favouriteToggledOnDetailsShowsOnFavouritesPage() {
        MainActivity activity = launch();
        MapDetails map = activity.getMapDetails().get(2);
        // Row 2 is the map at index 2 of getMapDetails, the one whose title is compared below.
        page(activity, 0).getChildAt(2).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((CheckBox) detail.findViewById(R.id.cbFavourite)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A new launch reads the favourites again, so the page shows the toggled map's title.
        assertEquals(Arrays.asList(map.getTitle()), rows(page(launch(), 2)));
        ((CheckBox) detail.findViewById(R.id.cbFavourite)).performClick();
        // A second click on the same checkbox removes the map from the favourites page.
        assertEquals(0, rows(page(launch(), 2)).size());
    }

    @Test
    public void tapOnMapOpensItsDetails() {
        MainActivity activity = launch();
        page(activity, 0).getChildAt(1).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Row 1 of the all-maps page is Castle Siege, which matches the list order asserted
        // earlier.
        assertEquals("Castle Siege", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void modsPageOpensTheModsAppUrl() {
        assertPageOpensAppUrl(3, "Swords Plus by Crafty", "market://details?id=app.mods.mine.swords");
    }

    @Test
    public void moreSkinsPageOpensTheSkinsAppUrl() {
        assertPageOpensAppUrl(4, "Ninja Skins by Shadow", "market://details?id=app.skins.mine.ninja");
    }

    private static void assertPageOpensAppUrl(int tab, String creator, String url) {
        MainActivity activity = launch();
        RecyclerView list = page(activity, tab);
        // Both app tabs list two rows; the second row's creator text and URL are checked.
        assertEquals(2, rows(list).size());
        assertEquals(creator, rows(list).get(1));
        list.getChildAt(1).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The click opens a market: URL for the other app with ACTION_VIEW.
        assertEquals(url, intent.getDataString());
    }
}
