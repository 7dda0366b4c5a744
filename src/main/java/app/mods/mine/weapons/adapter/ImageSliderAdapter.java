/*
 * Pages through a map's image list, one page per image name. instantiateItem inflates a page, has
 * Glide load base URL + map id + "/" + image name into it, and adds the page to the container.
 * destroyItem removes the same view.
 */
package app.mods.mine.weapons.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.mods.mine.weapons.R;
import app.mods.mine.weapons.model.MapDetails;

import com.bumptech.glide.Glide;

public class ImageSliderAdapter extends PagerAdapter {
    private Context context;
    private MapDetails map;

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the page view itself, so identity is the match.
        return view == obj;
    }

    public ImageSliderAdapter(Context context, MapDetails map) {
        this.context = context;
        this.map = map;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        ViewGroup itemView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.item_slider_image, container, false);
        ImageView imageView = itemView.findViewById(R.id.slider_item_image);

        Glide.with(context).load("http://files.example/ftp/addons/" + map.getId() + "/" + map.getImages().get(position)).into(imageView);
        container.addView(itemView);
        return itemView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView((View) obj);
    }

    @Override
    public int getCount() {
        return map.getImages().size();
    }
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are "page " followed by the zero-based index, for example "page 0".
        return "page " + position;
    }


}
