/*
 * Parcelable tree of tasks: each TaskInfo carries an id, a name, child TaskInfos and SectionInfos.
 * The parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.dorsazo.player.showpad;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A channel or one of its tags. Flat parcel layout of long, string, then the sub-tasks and the
 * sections as typed lists (a null list is written as -1 and read back as null).
 */
public class TaskInfo implements Parcelable {

    public static final Parcelable.Creator<TaskInfo> CREATOR
            = new Parcelable.Creator<TaskInfo>() {
        public TaskInfo createFromParcel(Parcel source) {
            return new TaskInfo(source);
        }

        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    public long taskId;
    public String taskName;
    public ArrayList<TaskInfo> subTasks;
    public ArrayList<SectionInfo> sectionInfos;

    public TaskInfo() {

    }

    public TaskInfo(Parcel in) {
        taskId = in.readLong();
        taskName = in.readString();
        // Sub-tasks are read with this class's own CREATOR, so nested tasks decode recursively.
        subTasks = in.createTypedArrayList(CREATOR);
        sectionInfos = in.createTypedArrayList(SectionInfo.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change here must be mirrored in the Parcel constructor, or every later field is read
        // from the wrong offset.
        dest.writeLong(taskId);
        dest.writeString(taskName);
        dest.writeTypedList(subTasks);
        dest.writeTypedList(sectionInfos);
    }

}
