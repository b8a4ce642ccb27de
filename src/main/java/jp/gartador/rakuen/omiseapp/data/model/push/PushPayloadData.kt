/*
 * Bundles one push notification's ids, text, image URL and optional Action and Destination so the
 * payload can travel in a Parcel. writeToParcel emits seven strings, then each nested object
 * behind an int flag, handing off to that object's own writeToParcel. PushPayloadDataCreator reads
 * the same sequence back and passes each present object to its CREATOR at the current stream
 * position.
 */
package jp.gartador.rakuen.omiseapp.data.model.push

import android.os.Parcel
import android.os.Parcelable

data class PushPayloadData(
    var appId : String?="",
    var appName : String?="",
    var title : String?="",
    var message : String?="",
    var imageUrl : String?="",
    var notificationId : String?="",
    var userNotificationId : String?="",
    var action : Action?=null,
    var destination : Destination?=null,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(appId)
            writeString(appName)
            writeString(title)
            writeString(message)
            writeString(imageUrl)
            writeString(notificationId)
            writeString(userNotificationId)
            // each nested object is preceded by a presence flag (0 = null, 1 = present)
            action.apply {
                if (this == null) writeInt(0)
                else {
                    writeInt(1)
                    // The nested fields go inline into the same Parcel, so the reader must call
                    // that type's creator at exactly this point in the stream.
                    this.writeToParcel(out,flags)
                }
            }
            destination.apply {
                if (this == null) writeInt(0)
                else {
                    writeInt(1)
                    this.writeToParcel(out,flags)
                }
            }
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushPayloadData> =  PushPayloadDataCreator()
    }
    class PushPayloadDataCreator : Parcelable.Creator<PushPayloadData> {
        override fun createFromParcel(parcel: Parcel): PushPayloadData {
            return parcel.run {
                // Arguments are evaluated in order, so the seven reads fill appId through
                // userNotificationId, and each flag is read just before its object. For example, a
                // payload with no action reads 0 and moves straight on to the destination flag.
                PushPayloadData(
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    if (readInt() == 0) null else Action.CREATOR.createFromParcel(parcel),
                    if (readInt() == 0) null else Destination.CREATOR.createFromParcel(parcel),
                )
            }
        }
        override fun newArray(size: Int): Array<out PushPayloadData?> {
            return arrayOfNulls(size)
        }
    }

}
