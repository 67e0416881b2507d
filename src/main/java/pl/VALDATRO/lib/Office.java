/*
 * An office entry from the directory, made of a caption, a server URL and a numeric id, carried
 * between screens as a Parcelable. writeToParcel and createFromParcel must use the same field
 * order: caption, URL, then id.
 */
package pl.VALDATRO.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class Office implements Parcelable {
    public String Caption;
    public String Url;
    public int Id;

    public Office(String caption, String url, int id) {
        Caption = caption;
        Url = url;
        Id = id;
    }

    public static final Creator<Office> CREATOR = new Creator<Office>() {
        @Override
        public Office createFromParcel(Parcel in) {
            return new Office(in.readString(), in.readString(), in.readInt());
        }

        @Override
        public Office[] newArray(int size) {
            return new Office[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Caption);
        dest.writeString(Url);
        dest.writeInt(Id);
    }

    /**
     * Returns only the caption, so lists that show items through toString display the office name.
     */
    public String toString() {
        return Caption;
    }
}
