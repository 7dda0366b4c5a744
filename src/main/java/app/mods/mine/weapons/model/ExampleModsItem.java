/*
 * Holds one mod entry (creator, like count, app URL, package name and a list of image URLs) and
 * can be written to and rebuilt from an Android Parcel. writeToParcel writes the five fields in a
 * fixed order, and the Parcel constructor reads them back in that same order. A field added to one
 * must be added at the same position in the other.
 */
package app.mods.mine.weapons.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExampleModsItem implements Parcelable {
    private String mCreator;
    private String mLikes;
    private String mAppUrl;
    private String mPackageName;
    private ArrayList<String> mImage;

    /**
     * Keeps the caller's image list reference rather than a copy, so later changes to that list
     * show through getmImage.
     */
    public ExampleModsItem(String creatorName, String likeCount, String appUrl, String name, ArrayList<String> imageUrl) {
        mCreator = creatorName;
        mLikes = likeCount;
        mAppUrl = appUrl;
        mPackageName = name;
        mImage = imageUrl;


    }

    /**
     * The read order must match writeToParcel exactly, because Parcel values have no names.
     */
    protected ExampleModsItem(Parcel in) {
        mCreator = in.readString();
        mLikes = in.readString();
        mAppUrl = in.readString();
        mPackageName = in.readString();
        // Pairs with writeStringList in writeToParcel to rebuild the image URL list.
        mImage = in.createStringArrayList();
    }

    /**
     * The Parcelable contract requires a static field named CREATOR that Android uses to rebuild
     * instances.
     */
    public static final Creator<ExampleModsItem> CREATOR = new Creator<ExampleModsItem>() {
        @Override
        public ExampleModsItem createFromParcel(Parcel in) {
            return new ExampleModsItem(in);
        }

        @Override
        public ExampleModsItem[] newArray(int size) {
            return new ExampleModsItem[size];
        }
    };

    public String getCreator() {
        return mCreator;
    }

    public String getLikeCount() {
        return mLikes;
    }

    public String getAppUrl() {
        return mAppUrl;
    }

    public String getmPackageName() {
        return mPackageName;
    }

    public void setmPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public ArrayList<String> getmImage() {
        return mImage;
    }

    public void setmImage(ArrayList<String> mImage) {
        this.mImage = mImage;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCreator);
        dest.writeString(mLikes);
        dest.writeString(mAppUrl);
        dest.writeString(mPackageName);
        dest.writeStringList(mImage);
    }
}
