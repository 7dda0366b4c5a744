/*
 * Shows more-skins items through ExampleAdapter using each item's first image and creator; an item
 * with no images throws IndexOutOfBoundsException when its row binds.
 */
package app.mods.mine.weapons.adapter;

import android.content.Context;

import app.mods.mine.weapons.model.ExampleMoreSkinsItem;

import java.util.ArrayList;

public class ExampleMoreSkinsAdapter extends ExampleAdapter<ExampleMoreSkinsItem> {

    public ExampleMoreSkinsAdapter(Context context, ArrayList<ExampleMoreSkinsItem> exampleList) {
        super(context, exampleList);
    }

    @Override
    protected String getImageUrl(ExampleMoreSkinsItem item) {
        return item.getmImage().get(0);
    }

    @Override
    protected String getCreator(ExampleMoreSkinsItem item) {
        return item.getCreator();
    }
}
