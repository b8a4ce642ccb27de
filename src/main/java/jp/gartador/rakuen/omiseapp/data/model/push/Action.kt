/*
 * Holds a push notification's action as two nullable strings and makes it Parcelable, writing type
 * then param and reading them back in the same order.
 */
package jp.gartador.rakuen.omiseapp.data.model.push

import android.os.Parcel
import android.os.Parcelable

data class Action (
    var    type : String? = "",
    var    param : String? = "",
)  : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(param)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Action> =  ActionCreator()
    }

    class ActionCreator : Parcelable.Creator<Action> {
        override fun createFromParcel(parcel: Parcel): Action {
            // Reads run in write order, and a null string written by writeToParcel comes back as
            // null rather than the empty default.
            return Action(parcel.readString(),parcel.readString())
        }
        override fun newArray(size: Int): Array<out Action?> {
            return arrayOfNulls(size)
        }
    }

}
