/*
 * Carries a login result between screens as a Parcelable, with zero or empty defaults.
 * writeToParcel writes the two ints and the three strings in a fixed order, and CREATOR reads them
 * back in that same order.
 */
package data.model.auth

import android.os.Parcel
import android.os.Parcelable

/**
 * The result of a login (api/auth/login) that the login screen hands on to the password change:
 * the server's authentication value, the status code (100 logged in, 110 temporary password,
 * 120 one-time token), the user id and the access token or one-time token.
 */
class LoginData(
    val authentication: Int = 0,
    val statusCode: Int = 0,
    val userId: String = "",
    val accessToken: String = "",
    val onetimeToken: String = ""
) : Parcelable {

    /**
     * A new field must be written and read at the same position in both methods, or every later
     * value shifts.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(authentication)
        dest.writeInt(statusCode)
        dest.writeString(userId)
        dest.writeString(accessToken)
        dest.writeString(onetimeToken)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LoginData> {
        /**
         * A null string read back becomes empty, so no field is null after unparcelling.
         */
        override fun createFromParcel(source: Parcel): LoginData = LoginData(
            source.readInt(),
            source.readInt(),
            source.readString() ?: "",
            source.readString() ?: "",
            source.readString() ?: ""
        )

        override fun newArray(size: Int): Array<LoginData?> = arrayOfNulls(size)
    }
}
