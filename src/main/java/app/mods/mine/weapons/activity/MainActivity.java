/*
 * Reads the bundled data.json into four lists held on the activity, then builds a five-page pager.
 * The lists are filled on each creation, before the page fragments exist. The getters return those
 * list objects themselves, not copies, so any change a page makes is seen everywhere. The first
 * three pages are MapsFragment instances told their position; the fourth shows mods and the fifth
 * shows more skins. A missing or malformed data file stops creation with IllegalStateException.
 */
package app.mods.mine.weapons.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import app.mods.mine.weapons.R;
import app.mods.mine.weapons.fragment.MapsFragment;
import app.mods.mine.weapons.fragment.ModsFragment;
import app.mods.mine.weapons.fragment.MoreSkinsFragment;
import app.mods.mine.weapons.model.ExampleModsItem;
import app.mods.mine.weapons.model.ExampleMoreSkinsItem;
import app.mods.mine.weapons.model.MapDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The launcher: loads the maps, mods and skins lists from the bundled data file and shows them
 * on five pages (all maps, saved maps, favourites, mods, more skins).
 */
public class MainActivity extends FragmentActivity {
    /**
     * Page titles indexed by pager position; its length sets the page count, so a new page needs
     * an entry here and a case in getItem.
     */
    private static final int[] TITLES = {R.string.tab_maps, R.string.tab_saved, R.string.tab_favourites,
            R.string.tab_mods, R.string.tab_more_skins};
    /**
     * Filled only by loadLists; the pages share these same list objects through the getters.
     */
    private ArrayList<MapDetails> mMapDetails = new ArrayList<>();
    private ArrayList<String> mAppLinks = new ArrayList<>();
    private ArrayList<ExampleModsItem> mModsList = new ArrayList<>();
    private ArrayList<ExampleMoreSkinsItem> mMoreSkinsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, which reattaches saved fragments that read the lists.
        loadLists();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = findViewById(R.id.view_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0, 1 and 2 all get MapsFragment with their own position; 3 gets mods,
                // and the only position left, 4, gets more skins.
                if (position < 3) {
                    return MapsFragment.newInstance(position);
                }
                return position == 3 ? new ModsFragment() : new MoreSkinsFragment();
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
    }

    private void loadLists() {
        try {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            JSONObject data = new JSONObject(new Scanner(getAssets().open("data.json"), "UTF-8").useDelimiter("\\A").next());
            JSONArray maps = data.getJSONArray("maps");
            for (int i = 0; i < maps.length(); i++) {
                JSONObject map = maps.getJSONObject(i);
                // A missing key or wrong type throws JSONException, so one bad entry fails the
                // whole load and creation stops. Packs are turned into the String[] that
                // MapDetails takes.
                mMapDetails.add(new MapDetails(map.getString("id"), map.getString("title"),
                        toList(map.getJSONArray("images")), toList(map.getJSONArray("packs")).toArray(new String[0])));
            }
            JSONArray mods = data.getJSONArray("mods");
            for (int i = 0; i < mods.length(); i++) {
                JSONObject mod = mods.getJSONObject(i);
                mModsList.add(new ExampleModsItem(mod.getString("creator"), mod.getString("likes"),
                        mod.getString("appUrl"), mod.getString("name"), toList(mod.getJSONArray("images"))));
            }
            JSONArray skins = data.getJSONArray("moreSkins");
            for (int i = 0; i < skins.length(); i++) {
                JSONObject skin = skins.getJSONObject(i);
                mMoreSkinsList.add(new ExampleMoreSkinsItem(skin.getString("creator"), skin.getString("likes"),
                        skin.getString("appUrl"), skin.getString("name"), toList(skin.getJSONArray("images"))));
            }
            // Replaces the initial empty list rather than adding to it, unlike the other three
            // lists.
            mAppLinks = toList(data.getJSONArray("links"));
        } catch (IOException | JSONException e) {
            // Rethrown unchecked so that creation fails at once instead of showing empty pages.
            throw new IllegalStateException("Unreadable data.json", e);
        }
    }

    /**
     * Copies a JSON array's entries as strings, in order, into a new list; an empty array gives an
     * empty list.
     */
    private static ArrayList<String> toList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Returns the activity's own list, so callers read and change the loaded data directly.
     */
    public ArrayList<MapDetails> getMapDetails() {
        return mMapDetails;
    }

    public ArrayList<String> getAppLinks() {
        return mAppLinks;
    }

    public ArrayList<ExampleModsItem> getModsList() {
        return mModsList;
    }

    public ArrayList<ExampleMoreSkinsItem> getMoreSkinsList() {
        return mMoreSkinsList;
    }
}
