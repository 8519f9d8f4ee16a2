/*
 * Carries extra data for one section (an integer type, a video URL, a stream flag, a name and
 * several stream strings) between components as an Android Parcelable. writeToParcel packs every
 * field into one Bundle under fixed string keys and writes that Bundle. The protected constructor,
 * reached through CREATOR, reads the Bundle back and takes each field by the same key. Because
 * both sides match by key rather than by position, the order of the put and get calls need not
 * agree.
 */
package com.dorsazo.player.showpad;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ExtraSectionInfo implements Parcelable {

    /**
     * Known values for the type field; the constructor stores whatever int the Bundle holds, and 0
     * when the key is absent.
     */
    public static final int TYPE_WEBPAGE = 1;
    public static final int TYPE_WEBVIDEO = 2;

    /**
     * Android looks up this static CREATOR field by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<ExtraSectionInfo> CREATOR
            = new Parcelable.Creator<ExtraSectionInfo>() {
        public ExtraSectionInfo createFromParcel(Parcel source) {
            return new ExtraSectionInfo(source);
        }

        public ExtraSectionInfo[] newArray(int size) {
            return new ExtraSectionInfo[size];
        }
    };

    public final long sectionId;
    public final int type;
    public final String videoUrl;

    public final boolean isStream;
    public final String name;
    public final String streamHost;
    public final String streamPass;
    public final String streamType;
    public final String streamDid;
    public final String streamMip;
    public final String streamUser;


    /**
     * A missing key gives 0 for the long and int, null for each String, and false for isStream.
     * Only primitives and Strings are stored, so the system class loader is enough to unparcel the
     * Bundle.
     */
    protected ExtraSectionInfo(Parcel in) {
        Bundle b = in.readBundle(ClassLoader.getSystemClassLoader());
        sectionId = b.getLong(KEY_SECTION_ID);
        type = b.getInt(KEY_TYPE);
        videoUrl = b.getString(KEY_VIDEO_URL);
        isStream = b.getBoolean(KEY_IS_STREAM,false);
        name = b.getString(KEY_NAME);
        streamHost = b.getString(KEY_STREAM_HOST);
        streamPass = b.getString(KEY_STREAM_PASS);
        streamType = b.getString(KEY_STREAM_TYPE);
        streamDid = b.getString(KEY_STREAM_DID);
        streamMip = b.getString(KEY_STREAM_MIP);
        streamUser =b.getString(KEY_STREAM_USER);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The text of each key is the wire format read by the constructor, so changing one breaks
     * reading parcels written with the other text.
     */
    private static final String KEY_SECTION_ID = "SECTION_ID";
    private static final String KEY_TYPE = "TYPE";
    private static final String KEY_VIDEO_URL = "VIDEO_URL";
    private static final String KEY_IS_STREAM = "IS_STREAM";
    private static final String KEY_NAME = "NAME";
    private static final String KEY_STREAM_HOST = "STREAM_HOST";
    private static final String KEY_STREAM_PASS = "STREAM_PASS";
    private static final String KEY_STREAM_TYPE = "STREAM_TYPE";
    private static final String KEY_STREAM_DID = "STREAM_DID";
    private static final String KEY_STREAM_MIP = "STREAM_MIP";
    private static final String KEY_STREAM_USER = "STREAM_USER";

    /**
     * Writes all eleven fields into a fresh Bundle; flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putLong(KEY_SECTION_ID, sectionId);
        b.putInt(KEY_TYPE, type);
        b.putString(KEY_VIDEO_URL, videoUrl);
        b.putBoolean(KEY_IS_STREAM, isStream);
        b.putString(KEY_NAME, name);
        b.putString(KEY_STREAM_HOST, streamHost);
        b.putString(KEY_STREAM_PASS, streamPass);
        b.putString(KEY_STREAM_TYPE, streamType);
        b.putString(KEY_STREAM_DID, streamDid);
        b.putString(KEY_STREAM_MIP, streamMip);
        b.putString(KEY_STREAM_USER,streamUser);
        dest.writeBundle(b);
    }
}
