/*
 * Makes the User value parcelable. writeToParcel emits the seventeen fields in declaration order,
 * and CREATOR reads them back in exactly that order into a new instance.
 */
package com.valteza.fzdianda.db;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_User extends $AutoValue_User {

    AutoValue_User(
            long id,
            long userId,
            String userName,
            String passWord,
            boolean activate,
            String picUrl,
            String name,
            String sex,
            String mobile,
            String unit,
            String email,
            boolean memberFlag,
            boolean cardFlag,
            String status,
            String studentNo,
            long create_date,
            long update_date) {
        super(id, userId, userName, passWord, activate, picUrl, name, sex, mobile, unit, email, memberFlag, cardFlag,
                status, studentNo, create_date,
                update_date);
    }

    public static final Parcelable.Creator<AutoValue_User> CREATOR =
            new Parcelable.Creator<AutoValue_User>() {
                @Override
                public AutoValue_User createFromParcel(Parcel in) {
                    // Java evaluates arguments left to right, so these reads follow the write
                    // sequence. A boolean comes back true only when its int is 1; any other
                    // number, such as 0, gives false.
                    return new AutoValue_User(in.readLong(), in.readLong(), in.readString(), in.readString(),
                            in.readInt() == 1 ? true : false,
                            in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                            in.readString(),
                            in.readInt() == 1 ? true : false, in.readInt() == 1 ? true : false, in.readString(),
                            in.readString(), in.readLong(), in.readLong());
                }

                @Override
                public AutoValue_User[] newArray(int size) {
                    return new AutoValue_User[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeLong(id());
        dest.writeLong(userId());
        dest.writeString(userName());
        dest.writeString(passWord());
        // Each flag travels as an int, 1 for true and 0 for false, which matches the == 1 test on
        // the read side.
        dest.writeInt(activate() ? 1 : 0);
        dest.writeString(picUrl());
        dest.writeString(name());
        dest.writeString(sex());
        dest.writeString(mobile());
        dest.writeString(unit());
        dest.writeString(email());
        dest.writeInt(memberFlag() ? 1 : 0);
        dest.writeInt(cardFlag() ? 1 : 0);
        dest.writeString(status());
        dest.writeString(studentNo());
        dest.writeLong(create_date());
        dest.writeLong(update_date());
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written into the parcel is a file descriptor.
        return 0;
    }

}
