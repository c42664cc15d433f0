/*
 * Makes a Highlight value that can travel through an Android Parcel. The constructor hands all
 * eleven fields to its superclass. writeToParcel writes them out, and CREATOR reads them back. A
 * Parcel carries no field names, so the read order in createFromParcel must match the write order
 * in writeToParcel field for field. Reordering only one side shifts every later value into the
 * wrong field.
 */
package com.valteza.epub3reader.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Highlight extends $AutoValue_Highlight {


    AutoValue_Highlight(
            final long id,
            final String highlightId,
            final String name,
            final String content,
            final String serialize,
            final String book_id,
            final String page_id,
            final long user_id,
            final long create_date,
            final long update_date,
            final long order) {
        super(
                id,
                highlightId,
                name,
                content,
                serialize,
                book_id,
                page_id,
                user_id,
                create_date,
                update_date,
                order);
    }

    public static final Parcelable.Creator<AutoValue_Highlight> CREATOR
            = new Parcelable.Creator<AutoValue_Highlight>() {
        @Override
        public AutoValue_Highlight createFromParcel(Parcel in) {
            // Reads one long, six strings, then four longs, which is the sequence writeToParcel
            // produces. For example, the third string read becomes content and the last long
            // becomes order.
            return new AutoValue_Highlight(
                    in.readLong(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readLong(),
                    in.readLong(),
                    in.readLong(),
                    in.readLong());
        }

        @Override
        public AutoValue_Highlight[] newArray(int size) {
            return new AutoValue_Highlight[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id());
        dest.writeString(highlightId());
        dest.writeString(name());
        dest.writeString(content());
        dest.writeString(serialize());
        dest.writeString(book_id());
        dest.writeString(page_id());
        dest.writeLong(user_id());
        dest.writeLong(create_date());
        dest.writeLong(update_date());
        dest.writeLong(order());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor, which is the only special content
        // this flag reports.
        return 0;
    }
}
