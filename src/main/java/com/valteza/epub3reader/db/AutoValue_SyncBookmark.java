/*
 * Makes a SyncBookmark row, holding id, book_id and user_id, Parcelable. writeToParcel emits them
 * as long, string, long, and CREATOR reads them back in that same order. The two sides must stay
 * in step, because a Parcel holds only raw values in sequence.
 */
package com.valteza.epub3reader.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_SyncBookmark extends $AutoValue_SyncBookmark {


    AutoValue_SyncBookmark(
            final long id,
            final String book_id,
            final long user_id) {
        super(
                id,
                book_id,
                user_id);
    }

    public static final Parcelable.Creator<AutoValue_SyncBookmark> CREATOR
            = new Parcelable.Creator<AutoValue_SyncBookmark>() {
        @Override
        public AutoValue_SyncBookmark createFromParcel(Parcel in) {
            // Argument order mirrors writeToParcel. Swapping the two longs would still compile and
            // run, but it would silently exchange id and user_id.
            return new AutoValue_SyncBookmark(
                    in.readLong(),
                    in.readString(),
                    in.readLong());
        }

        @Override
        public AutoValue_SyncBookmark[] newArray(int size) {
            return new AutoValue_SyncBookmark[size];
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
