/*
 * Adds Android Parcel support to the Resource value. writeToParcel writes the ten fields in a
 * fixed order, and CREATOR rebuilds an instance by reading them back in that same order.
 */
package com.valteza.fzdianda.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Resource extends $AutoValue_Resource {

    AutoValue_Resource(
            long id,
            int resource_id,
            String name,
            String md5,
            int position,
            String resource_path,
            String cover_path,
            String associate_id,
            long create_date,
            long update_date) {
        super(id, resource_id, name, md5, position, resource_path, cover_path, associate_id, create_date,
                update_date);
    }

    public static final Parcelable.Creator<AutoValue_Resource> CREATOR =
            new Parcelable.Creator<AutoValue_Resource>() {
                @Override
                public AutoValue_Resource createFromParcel(Parcel in) {
                    // Java evaluates these arguments left to right, so the reads follow the write
                    // sequence: long, int, two strings, int, three strings, two longs. Reordering
                    // either side shifts every later value.
                    return new AutoValue_Resource(in.readLong(), in.readInt(), in.readString(), in.readString(),
                            in.readInt(),
                            in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong());
                }

                @Override
                public AutoValue_Resource[] newArray(int size) {
                    return new AutoValue_Resource[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeLong(id());
        dest.writeInt(resource_id());
        dest.writeString(name());
        dest.writeString(md5());
        dest.writeInt(position());
        dest.writeString(resource_path());
        dest.writeString(cover_path());
        dest.writeString(associate_id());
        dest.writeLong(create_date());
        dest.writeLong(update_date());
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written into the parcel is a file descriptor.
        return 0;
    }

}
