/*
 * Makes a SyncHighlight row, holding id, book_id and user_id, Parcelable. writeToParcel writes
 * long, string, long, and CREATOR rebuilds the value by reading the same three values in the same
 * order. Both sides must be edited together.
 */
package com.valteza.epub3reader.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_SyncHighlight extends $AutoValue_SyncHighlight {


    AutoValue_SyncHighlight(
            final long id,
            final String book_id,
            final long user_id) {
        super(
                id,
                book_id,
                user_id);
    }

    public static final Parcelable.Creator<AutoValue_SyncHighlight> CREATOR
            = new Parcelable.Creator<AutoValue_SyncHighlight>() {
        @Override
        public AutoValue_SyncHighlight createFromParcel(Parcel in) {
            // Mirrors writeToParcel exactly. book_id sits between the two longs, and its position
            // is what keeps id and user_id apart.
            return new AutoValue_SyncHighlight(
                    in.readLong(),
                    in.readString(),
                    in.readLong());
        }

        @Override
        public AutoValue_SyncHighlight[] newArray(int size) {
            return new AutoValue_SyncHighlight[size];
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
