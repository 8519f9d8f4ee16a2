/*
 * Mutable Parcelable holding a section id, a thumb string and a duration, which
 * ShowPadClient.startPlay sends to the service as a list.
 */
package com.dorsazo.player.showpad;

import android.os.Parcel;
import android.os.Parcelable;

public class SectionInfo implements Parcelable {

    public static final Parcelable.Creator<SectionInfo> CREATOR
            = new Parcelable.Creator<SectionInfo>() {
        public SectionInfo createFromParcel(Parcel source) {
            return new SectionInfo(source);
        }

        public SectionInfo[] newArray(int size) {
            return new SectionInfo[size];
        }
    };

    public long sectionId;
    public String thumb;
    public long duration;

    public SectionInfo() {

    }

    /**
     * Reads fields in the same positional order that writeToParcel writes them (long, String,
     * long). Reordering one method without the other would assign values to the wrong fields.
     */
    public SectionInfo(Parcel in) {
        sectionId = in.readLong();
        thumb = in.readString();
        duration = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sectionId);
        dest.writeString(thumb);
        dest.writeLong(duration);
    }

}
