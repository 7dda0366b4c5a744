/*
 * Shows mods through ExampleAdapter using each mod's first image and creator; a mod with an empty
 * image list throws IndexOutOfBoundsException when its row binds.
 */
package app.mods.mine.weapons.adapter;

import android.content.Context;

import app.mods.mine.weapons.model.ExampleModsItem;

import java.util.ArrayList;

public class ExampleModsAdapter extends ExampleAdapter<ExampleModsItem> {

    public ExampleModsAdapter(Context context, ArrayList<ExampleModsItem> exampleList) {
        super(context, exampleList);
    }

    @Override
    protected String getImageUrl(ExampleModsItem item) {
        return item.getmImage().get(0);
    }

    @Override
    protected String getCreator(ExampleModsItem item) {
        return item.getCreator();
    }
}
