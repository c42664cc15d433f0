/*
 * Concrete bookmark value that adds Parcelable support. writeToParcel writes the ten fields in a
 * fixed order, and CREATOR reads them back in that exact order to rebuild an equal object.
 */
package com.valteza.epub3reader.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Bookmark extends $AutoValue_Bookmark {
    public static final Parcelable.Creator<AutoValue_Bookmark> CREATOR
            = new Parcelable.Creator<AutoValue_Bookmark>() {
        // Reads a long, five strings, then four longs, matching the write order: id, then name,
        // content, selection, book_id and page_id, then user_id, create_date, update_date and
        // order. If the two orders drift apart, fields are silently shifted, or a null string
        // reaches the constructor and throws.
        @Override
        public AutoValue_Bookmark createFromParcel(Parcel in) {
            return new AutoValue_Bookmark(
                    in.readLong(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readLong(),
                    in.readLong(), in.readLong(),
                    in.readLong()
            );
        }

        @Override
        public AutoValue_Bookmark[] newArray(int size) {
            return new AutoValue_Bookmark[size];
        }
    };

    AutoValue_Bookmark(
            long id,
            String name,
            String content,
            String selection,
            String book_id,
            String page_id,
            long user_id,
            long create_date,
            long update_date,
            long order
    ) {
        super(id, name, content, selection, book_id, page_id, user_id,
                create_date, update_date, order);
    }

    /**
     * Returns 0 because the parcel carries only strings and longs.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is a contract with createFromParcel. Any field added or moved here must be
     * moved there too, at the same position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id());
        out.writeString(name());
        out.writeString(content());
        out.writeString(selection());
        out.writeString(book_id());
        out.writeString(page_id());
        out.writeLong(user_id());
        out.writeLong(create_date());
        out.writeLong(update_date());
        out.writeLong(order());
    }
}
