/*
 * A RecyclerView adapter over a list it holds without copying. Subclasses supply each item's image
 * URL and creator text. Each row inflates example_item, shows the creator and loads the image with
 * Glide. Every holder gets one click listener when it is created, and that listener passes the
 * row's current adapter position to whatever listener setOnItemClickListener last installed.
 */
package app.mods.mine.weapons.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.mods.mine.weapons.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Rows of the mods and more-skins lists: the item's first image and its creator; a click reports
 * the row's adapter position.
 */
public abstract class ExampleAdapter<T> extends RecyclerView.Adapter<ExampleAdapter<T>.ExampleViewHolder> {
    private Context mContext;
    private ArrayList<T> mExampleList;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Package-private, so only subclasses in this package construct it; later changes to the list
     * show only after the usual notify calls.
     */
    ExampleAdapter(Context context, ArrayList<T> exampleList) {
        mContext = context;
        mExampleList = exampleList;
    }

    /**
     * The holders read this field on each click, so replacing the listener also applies to rows
     * already on screen; null silences clicks.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    protected abstract String getImageUrl(T item);

    protected abstract String getCreator(T item);

    @Override
    public ExampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.example_item, parent, false);
        return new ExampleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ExampleViewHolder holder, int position) {
        // Holders are reused, so both the text and the image are set on every bind to overwrite
        // the previous item's content.
        T currentItem = mExampleList.get(position);
        holder.mTextViewCreator.setText(getCreator(currentItem));
        Glide.with(mContext).load(getImageUrl(currentItem)).into(holder.mImageView);
    }

    @Override
    public int getItemCount() {
        return mExampleList.size();
    }

    public class ExampleViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mTextViewCreator;

        public ExampleViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.image_view);
            mTextViewCreator = itemView.findViewById(R.id.text_view_creator);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than bind time, so it follows moved rows;
                    // NO_POSITION means the row no longer maps to data, and the click is dropped.
                    int position = getAdapterPosition();
                    if (mListener != null && position != RecyclerView.NO_POSITION) {
                        mListener.onItemClick(position);
                    }
                }
            });
        }
    }
}
