/*
 * Concrete comment value that adds Parcelable support. writeToParcel writes the fourteen fields in
 * declaration order, and CREATOR reads them back in that same order into a new object.
 */
package com.valteza.epub3reader.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_Comment extends $AutoValue_Comment {
    public static final Parcelable.Creator<AutoValue_Comment> CREATOR
            = new Parcelable.Creator<AutoValue_Comment>() {
        // The reads are grouped by type but follow the field order exactly. They are a long id,
        // five strings (commentId to comment_type), the long attachment_id, two strings for book
        // and page, the long user_id, the string selection, and three longs for the dates and
        // order. Swapping any read with a neighbour of another type misreads the parcel.
        @Override
        public AutoValue_Comment createFromParcel(Parcel in) {
            return new AutoValue_Comment(
                    in.readLong(),
                    in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readLong(), in.readString(), in.readString(), in.readLong(),
                    in.readString(),
                    in.readLong(), in.readLong(),
                    in.readLong()
            );
        }

        @Override
        public AutoValue_Comment[] newArray(int size) {
            return new AutoValue_Comment[size];
        }
    };

    AutoValue_Comment(
            long id, String commentId, String name, String content, String description,
            String comment_type, long attachment_id, String book_id, String page_id, long user_id,
            String selection, long create_date, long update_date, long order) {

        super(id, commentId, name, content, description, comment_type, attachment_id, book_id, page_id, user_id, selection,
                create_date, update_date, order);
    }

    /**
     * Reports no special contents, since only strings and longs are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The strings written here are non-null because the constructor enforced that. A round trip
     * through a Parcel therefore passes the null checks again. Keep this sequence identical to the
     * reads in createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id());
        out.writeString(commentId());
        out.writeString(name());
        out.writeString(content());
        out.writeString(description());
        out.writeString(comment_type());
        out.writeLong(attachment_id());
        out.writeString(book_id());
        out.writeString(page_id());
        out.writeLong(user_id());
        out.writeString(selection());
        out.writeLong(create_date());
        out.writeLong(update_date());
        out.writeLong(order());
    }
}
