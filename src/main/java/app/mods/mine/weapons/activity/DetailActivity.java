/*
 * Shows one map handed over in the launching intent. The title goes to a text view, and a check
 * box both mirrors and writes the map's favourite flag in the "fav" preferences. A pager shows the
 * map's images and a list shows its pack downloads. The map arrives as a parcel under
 * "mapDetails", inside a bundle extra with the same key. showRewardedVideoAd only shows a rewarded
 * video that is already loaded; it loads none itself.
 */
package app.mods.mine.weapons.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.mods.mine.weapons.R;
import app.mods.mine.weapons.adapter.DownloadsAdapter;
import app.mods.mine.weapons.adapter.ImageSliderAdapter;
import app.mods.mine.weapons.model.MapDetails;

import com.appodeal.ads.Appodeal;

/**
 * One map: its title, a favourite toggle, its screenshots and its downloadable pack files.
 */
public class DetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // If the bundle extra is absent this line throws NullPointerException; if the parcel is
        // absent, the next use of map does.
        final MapDetails map = getIntent().getBundleExtra("mapDetails").getParcelable("mapDetails");

        ((TextView) findViewById(R.id.tvTitle)).setText(map.getTitle());

        // The favourites page reads "<id>_fav" from the "fav" preferences: 1 on, 0 off.
        final SharedPreferences favourites = getSharedPreferences("fav", MODE_PRIVATE);
        CheckBox favourite = findViewById(R.id.cbFavourite);
        // A map that was never toggled reads as 0, so its box starts unchecked.
        favourite.setChecked(favourites.getInt(map.getId() + "_fav", 0) == 1);
        // The listener is attached after setChecked, so setting the initial state writes nothing
        // back to the preferences.
        favourite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes to disk in the background, but later reads of these preferences see
                // the new value at once.
                favourites.edit().putInt(map.getId() + "_fav", isChecked ? 1 : 0).apply();
            }
        });

        ((ViewPager) findViewById(R.id.vpImages)).setAdapter(new ImageSliderAdapter(this, map));

        RecyclerView downloads = findViewById(R.id.rvDownloads);
        downloads.setLayoutManager(new LinearLayoutManager(this));
        downloads.setAdapter(new DownloadsAdapter(this, map));
    }

    /**
     * Does nothing when no rewarded video has loaded yet.
     */
    public void showRewardedVideoAd() {
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(this, Appodeal.REWARDED_VIDEO);
        }
    }
}
