/*
 * Holds where a push notification leads: a message flag and three id strings. It flattens these
 * into a Parcel as one int followed by three strings, and DestinationCreator reads them back in
 * exactly that order.
 */
package jp.gartador.rakuen.omiseapp.data.model.push

import android.os.Parcel
import android.os.Parcelable

data class Destination(
    var isMessage : Boolean = false,
    var userCouponId : String?="",
    var userNewsId : String?="",
    var userV2CouponId: String?="",
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            // The flag is stored as an int, with true written as 1 and false as 0.
            writeInt(if (isMessage) 1 else 0)
            writeString(userCouponId)
            writeString(userNewsId)
            writeString(userV2CouponId)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Destination> =  DestinationCreator()
    }

    class DestinationCreator : Parcelable.Creator<Destination> {
        override fun createFromParcel(parcel: Parcel): Destination {
            // Any nonzero int reads back as true, and the three strings are read left to right to
            // match the write order.
            return parcel.run {  Destination(readInt() !=0,readString(),readString(),readString()) }
        }
        override fun newArray(size: Int): Array<out Destination?> {
            return arrayOfNulls(size)
        }
    }

}
