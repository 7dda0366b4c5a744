/*
 * Shows a list of MapDetails, each with its title and first image loaded by Glide from base URL +
 * id + "/" + first image name. Tapping a row passes that map's id to the listener set by
 * setOnItemClickListener; with no listener set, taps do nothing. The context must be a
 * MainActivity, because the constructor casts it.
 */
package app.mods.mine.weapons.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.mods.mine.weapons.R;
import app.mods.mine.weapons.activity.MainActivity;
import app.mods.mine.weapons.model.MapDetails;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class MapsAdapter extends RecyclerView.Adapter<MapsAdapter.MapsExampleViewHolder> {
    private ArrayList<MapDetails> mExampleList;
    private OnMapsItemClickListener mListener;

    private Context mContext;

    MainActivity main;

    public interface OnMapsItemClickListener {
        void onMapsItemClick(String mapId);
    }

    public void setOnItemClickListener(OnMapsItemClickListener listener) {
        mListener = listener;
    }

    public MapsAdapter(Context context, ArrayList<MapDetails> exampleList) {
        mContext = context;
        mExampleList = exampleList;
        // Throws ClassCastException unless the context is a MainActivity.
        main = (MainActivity) mContext;
    }

    @Override
    public MapsExampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.example_item, parent, false);
        return new MapsExampleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MapsExampleViewHolder holder, int position) {
        MapDetails currentItem = mExampleList.get(position);

        String title = currentItem.getTitle();
        holder.mTextViewCreator.setText(title);

        // Uses getImages().get(0), so each map needs at least one image name or binding throws
        // IndexOutOfBoundsException.
        Glide.with(mContext).load("http://files.example/ftp/addons/" + mExampleList.get(position).getId() + "/" + mExampleList.get(position).getImages().get(0)).into(holder.mImageView);
    }

    @Override
    public int getItemCount() {
        return mExampleList.size();
    }

    public class MapsExampleViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mTextViewCreator;

        public MapsExampleViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image_view);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setClipToOutline exists only from API 21, so older devices show the image
                // unclipped.
                mImageView.setClipToOutline(true);
            }
            mTextViewCreator = itemView.findViewById(R.id.text_view_creator);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        int position = getAdapterPosition();
                        // NO_POSITION means the row has no current adapter position, such as
                        // during removal, so the click is dropped.
                        if (position != RecyclerView.NO_POSITION) {
                            mListener.onMapsItemClick(mExampleList.get(position).getId());
                        }
                    }
                }
            });
        }
    }
}
