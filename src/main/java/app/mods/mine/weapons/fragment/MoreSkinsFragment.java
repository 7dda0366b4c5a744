/*
 * Lists extra skin entries supplied by the host MainActivity in a RecyclerView and opens the
 * tapped entry's app URL with an ACTION_VIEW intent, letting the system pick the handling app. The
 * adapter is built once in onCreateView from main.getMoreSkinsList(). The click handler fetches
 * that list again and indexes it by adapter position, so the list must keep the same order and
 * size as the one on screen.
 */
package app.mods.mine.weapons.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.mods.mine.weapons.R;
import app.mods.mine.weapons.activity.MainActivity;
import app.mods.mine.weapons.adapter.ExampleMoreSkinsAdapter;
import app.mods.mine.weapons.model.ExampleMoreSkinsItem;

import com.android.volley.RequestQueue;

import java.util.ArrayList;

public class MoreSkinsFragment extends Fragment implements ExampleMoreSkinsAdapter.OnItemClickListener {
    public static final String EXTRA_URL = "imageUrl";
    public static final String EXTRA_CREATOR = "creatorName";
    public static final String EXTRA_LIKES = "likeCount";
    private RecyclerView mRecyclerView;
    private ExampleMoreSkinsAdapter mExampleAdapter;
    private ArrayList<ExampleMoreSkinsItem> mExampleList;
    private RequestQueue mRequestQueue;
    private Context mContext;
    private MainActivity main;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must be a MainActivity, or this cast throws ClassCastException.
        main = (MainActivity) mContext;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mods_main_activity, container, false);
        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        // The adapter gets the activity's list directly, so it shows that list's current contents.
        mExampleAdapter = new ExampleMoreSkinsAdapter(getContext(), main.getMoreSkinsList());
        mRecyclerView.setAdapter(mExampleAdapter);
        // Clicks on rows come back to onItemClick below with the row position.
        mExampleAdapter.setOnItemClickListener(MoreSkinsFragment.this);
        return v;
    }

    @Override
    public void onItemClick(int position) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        mExampleList = main.getMoreSkinsList();
        // The adapter row position is used directly as an index into the list fetched again from
        // the activity.
        ExampleMoreSkinsItem clickedItem = mExampleList.get(position);
        i.setData(Uri.parse(clickedItem.getAppUrl()));
        // startActivity throws ActivityNotFoundException if no installed app can handle the parsed
        // URI.
        startActivity(i);
    }
}
