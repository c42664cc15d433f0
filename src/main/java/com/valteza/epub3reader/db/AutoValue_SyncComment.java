/*
 * Makes a SyncComment row, holding id, book_id and user_id, Parcelable. writeToParcel writes long,
 * string, long, and CREATOR reads that same sequence back. Any change to one side must be made to
 * the other, since the Parcel keeps no field names.
 */
package com.valteza.epub3reader.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_SyncComment extends $AutoValue_SyncComment {


    AutoValue_SyncComment(
            final long id,
            final String book_id,
            final long user_id) {
        super(
                id,
                book_id,
                user_id);
    }

    public static final Parcelable.Creator<AutoValue_SyncComment> CREATOR
            = new Parcelable.Creator<AutoValue_SyncComment>() {
        @Override
        public AutoValue_SyncComment createFromParcel(Parcel in) {
            // Reads back in writeToParcel's order. The first long is id and the second is user_id,
            // so exchanging them would compile but corrupt both values.
            return new AutoValue_SyncComment(
                    in.readLong(),
                    in.readString(),
                    in.readLong());
        }

        @Override
        public AutoValue_SyncComment[] newArray(int size) {
            return new AutoValue_SyncComment[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id());
        dest.writeString(book_id());
        dest.writeLong(user_id());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
