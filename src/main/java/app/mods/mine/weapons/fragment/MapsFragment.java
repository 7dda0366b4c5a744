/*
 * Shows a filtered list of maps from the host activity in a RecyclerView and opens a detail screen
 * when one is tapped. The "tab" argument picks the filter: 0 shows every map, 1 shows maps flagged
 * as saved that still have a pack file on external storage, and any other value shows maps flagged
 * as favorites. The list and adapter are rebuilt in every onResume, so flag changes made elsewhere
 * appear when the fragment returns. The host must be MainActivity, which supplies the map list and
 * app links.
 */
package app.mods.mine.weapons.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.mods.mine.weapons.R;
import app.mods.mine.weapons.activity.DetailActivity;
import app.mods.mine.weapons.activity.MainActivity;
import app.mods.mine.weapons.adapter.MapsAdapter;
import app.mods.mine.weapons.model.MapDetails;

import com.appodeal.ads.Appodeal;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

public class MapsFragment extends Fragment implements MapsAdapter.OnMapsItemClickListener {
    private Context mContext;
    private int tab;
    private RecyclerView mRecyclerView;
    private MapsAdapter mExampleAdapter;
    private ArrayList<MapDetails> mapDetails,mapDetailsFiltered;
    private MainActivity main;
    private InterstitialAd mInterstitialAd;

    public MapsFragment() {
    }

    /**
     * Puts the tab into the arguments bundle because onCreateView reads it back with
     * getArguments(), so the fragment needs its arguments set this way rather than through the
     * bare constructor.
     */
    public static MapsFragment newInstance(int tab) {
        Bundle args = new Bundle();
        args.putInt("tab", tab);
        MapsFragment fragment = new MapsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must be a MainActivity, or this cast throws ClassCastException.
        main = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mods_main_activity, container, false);
        // Stored here and used on each onResume to choose the filter.
        tab = this.getArguments().getInt("tab");
        mRecyclerView = v.findViewById(R.id.recycler_view);
        return v;
    }

    /**
     * Returns true as soon as any one of the map's pack names exists under filedir, and false when
     * none exist or the name array is empty. For example, with names ["a","b"] where only "b"
     * exists, it checks filedir + "/a" (missing), then filedir + "/b", and returns true.
     */
    public boolean ifAnyFileExists(String filedir, MapDetails map) {
        for (int j = 0; j < map.getPackName().length; j++) {
            if (new File(filedir + "/" + map.getPackName()[j]).exists()) {
                return true;
            }

        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The RecyclerView is set up here rather than in onCreateView, so the list is re-filtered
        // every time the fragment resumes.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // A new list on each resume keeps entries from an earlier resume from being added twice.
        mapDetailsFiltered = new ArrayList<>();
        mapDetails = main.getMapDetails();
        for (int i = 0; i < mapDetails.size(); i++) {
            if (tab == 0) {
                mapDetailsFiltered.add(mapDetails.get(i));
            } else if (tab == 1) {
                // The saved flag lives in the default preferences under the map id plus "_saved".
                // A value of 1 means saved, and a missing key reads as 0.
                SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(mContext);
                    if (sharedPreferences.getInt(mapDetails.get(i).getId()+"_saved", 0) == 1) {
                        // The directory is the external storage root, then the app package name,
                        // then "maps".
                        String filedir=Environment.getExternalStorageDirectory().toString()+"/"+mContext.getPackageName()+"/maps";

                        // Saved flag is cleared when none of the map's files are left on disk
                        if(!ifAnyFileExists(filedir,mapDetails.get(i))){
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt(mapDetails.get(i).getId()+"_saved", 0).apply();
                        }else{
                            mapDetailsFiltered.add(mapDetails.get(i));
                        }

                    }


            } else {
                // Favorites use a separate private preferences file "fav", keyed by the map id
                // plus "_fav", where 1 means favorite.
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("fav", Context.MODE_PRIVATE);
                if (sharedPreferences.getInt(mapDetails.get(i).getId()+"_fav", 0) == 1) {
                    mapDetailsFiltered.add(mapDetails.get(i));
                }
            }
        }
        // The adapter is rebuilt over the freshly filtered list, and its click listener is set
        // afterwards.
        mExampleAdapter = new MapsAdapter(this.getContext(), mapDetailsFiltered);
        mRecyclerView.setAdapter(mExampleAdapter);
        mExampleAdapter.setOnItemClickListener(MapsFragment.this);

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onMapsItemClick(String id) {
        // The full MapDetails is looked up in the unfiltered list by id and sent as a parcelable
        // inside a nested Bundle under the "mapDetails" extra. If no id matches, the parcelable is
        // null.
        Intent i = new Intent(getActivity(), DetailActivity.class);
        i.putExtra("id", id);
        Bundle b = new Bundle();
        b.putParcelable("mapDetails", findMapById(main.getMapDetails(), id));
        i.putExtra("mapDetails", b);
        i.putExtra("links", main.getAppLinks());
        startActivity(i);
        // The interstitial is shown only if Appodeal reports one as loaded. Otherwise no ad is
        // shown.
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)){
            Appodeal.show(main, Appodeal.INTERSTITIAL);
        }
    }

    /**
     * Linear search that returns the first map whose id equals the given id, ignoring case. It
     * returns null when nothing matches or the list is empty.
     */
    private MapDetails findMapById(ArrayList<MapDetails> maps, String id) {
        for (int i = 0; i < maps.size(); i++) {
            MapDetails details = maps.get(i);
            String packID = details.getId();
            if (packID.equalsIgnoreCase(id)) {
                return details;
            }
        }
        return null;
    }
}
