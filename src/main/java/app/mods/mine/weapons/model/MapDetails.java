package app.mods.mine.weapons.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A map entry passed through Parcels; field order in writeToParcel and the Parcel constructor
 * must stay identical.
 */
public class MapDetails implements Parcelable {
    private String mId;
    private String mTitle;
    private ArrayList<String> mImages;
    private String[] mPackName;

    public MapDetails(String id, String title, ArrayList<String> images, String[] packName) {
        mId = id;
        mTitle = title;
        mImages = images;
        mPackName = packName;
    }

    protected MapDetails(Parcel in) {
        mId = in.readString();
        mTitle = in.readString();
        mImages = in.createStringArrayList();
        mPackName = in.createStringArray();
    }

    public static final Creator<MapDetails> CREATOR = new Creator<MapDetails>() {
        @Override
        public MapDetails createFromParcel(Parcel in) {
            return new MapDetails(in);
        }

        @Override
        public MapDetails[] newArray(int size) {
            return new MapDetails[size];
        }
    };

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /** File names under the map's folder on the files host; the first is the list thumbnail. */
    public ArrayList<String> getImages() {
        return mImages;
    }

    /** Downloadable pack file names. */
    public String[] getPackName() {
        return mPackName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mTitle);
        dest.writeStringList(mImages);
        dest.writeStringArray(mPackName);
    }
}
