/*
 * Makes Attachment values Parcelable: the six fields live in the superclass, and writeToParcel and
 * CREATOR must keep the same field order and types.
 */
package com.valteza.epub3reader.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Attachment extends $AutoValue_Attachment {
    /**
     * Parcel data is positional: one long, three strings, two longs, as writeToParcel writes them.
     */
    public static final Parcelable.Creator<AutoValue_Attachment> CREATOR
            = new Parcelable.Creator<AutoValue_Attachment>() {
        @Override
        public AutoValue_Attachment createFromParcel(Parcel in) {
            // Reads in writeToParcel's order: id, name, attachment_type, attachment_path,
            // create_date, update_date.
            return new AutoValue_Attachment(
                    in.readLong(),
                    in.readString(), in.readString(), in.readString(),
                    in.readLong(), in.readLong()
            );
        }

        @Override
        public AutoValue_Attachment[] newArray(int size) {
            return new AutoValue_Attachment[size];
        }
    };

    /**
     * Package-private; instances are made here and by CREATOR.
     */
    AutoValue_Attachment(
            long id,
            String name,
            String attachment_type,
            String attachment_path,
            long create_date,
            long update_date
    ) {
        super(id, name, attachment_type, attachment_path, create_date, update_date);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A field added here must be read at the same place in createFromParcel, or every later
        // value is read misaligned.
        out.writeLong(id());
        out.writeString(name());
        out.writeString(attachment_type());
        out.writeString(attachment_path());
        out.writeLong(create_date());
        out.writeLong(update_date());
    }
}
