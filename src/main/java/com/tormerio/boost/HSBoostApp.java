/*
 * Carries one app's result through the scan and clean jobs and across process boundaries. The
 * package name and pids are fixed at construction, and dataSize is filled in later through
 * setDataSize. writeToParcel and the Parcel constructor must use the same field order (string, int
 * array, long), or the values read back end up in the wrong fields.
 */
package com.tormerio.boost;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes one app found by a memory or junk scan: its package, the pids of its running
 * processes, and the bytes of memory or cache it holds.
 */
public class HSBoostApp implements Parcelable {
    private String packageName;
    private int[] pidArray;
    private long dataSize;

    public HSBoostApp(String packageName, int[] pidArray) {
        this.packageName = packageName;
        this.pidArray = pidArray;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A pidArray written as null
     * is read back as null.
     */
    public HSBoostApp(Parcel source) {
        packageName = source.readString();
        pidArray = source.createIntArray();
        dataSize = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeIntArray(pidArray);
        dest.writeLong(dataSize);
    }

    public static final Parcelable.Creator<HSBoostApp> CREATOR = new Parcelable.Creator<HSBoostApp>() {
        @Override
        public HSBoostApp createFromParcel(Parcel source) {
            return new HSBoostApp(source);
        }

        @Override
        public HSBoostApp[] newArray(int size) {
            return new HSBoostApp[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes it changes this app's
     * pids.
     */
    public int[] getPidArray() {
        return pidArray;
    }

    public long getSize() {
        return dataSize;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }
}
