package jp.gartador.rakuen.omiseapp.data.model.coupon

import android.os.Parcel
import android.os.Parcelable

/**
 * クーポン（v2）1件分のデータ。api/v2coupon/my_coupon/list の要素と誕生日クーポンを表す。
 * 詳細画面へ Bundle で渡すため Parcelable。
 */
data class CouponData(
    // ユーザークーポンID (user_v2coupon_id)
    val id: Int? = null,
    // クーポンID (v2coupon_id)
    val v2CouponId: Int? = null,
    val title: String? = null,
    // 種別（CouponKind のラベル）
    val category: String? = null,
    val content: String? = null,
    val requirement: String? = null,
    val attention: String? = null,
    // 1: 種別アイコンを表示
    val isDefaultImage: Int? = null,
    val couponTextColor: String? = null,
    val couponBackgroundColor: String? = null,
    val couponImageId: Int? = null,
    val buttonTextColor: String? = null,
    val buttonBackgroundColor: String? = null,
    val birthdayCouponImageId: Int? = null,
    val expirationStartAt: String? = null,
    val expirationEndAt: String? = null,
    var isFavorite: Boolean = false,
    var usedAt: String? = null,
    val createdAt: String? = null,
    var isUsable: Boolean = false,
    val couponCode: String? = null,
    val barcode: String? = null,
) : Parcelable {

    // 既読
    var read: Boolean = false

    // お気に入り並び替えのキー（期限付き→発行日時→ID）
    val firstSortKey: String? get() = expirationEndAt
    val secondSortKey: String? get() = createdAt
    val thirdSortKey: String? get() = id?.toString()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(id)
        dest.writeValue(v2CouponId)
        dest.writeString(title)
        dest.writeString(category)
        dest.writeString(content)
        dest.writeString(requirement)
        dest.writeString(attention)
        dest.writeValue(isDefaultImage)
        dest.writeString(couponTextColor)
        dest.writeString(couponBackgroundColor)
        dest.writeValue(couponImageId)
        dest.writeString(buttonTextColor)
        dest.writeString(buttonBackgroundColor)
        dest.writeValue(birthdayCouponImageId)
        dest.writeString(expirationStartAt)
        dest.writeString(expirationEndAt)
        dest.writeInt(if (isFavorite) 1 else 0)
        dest.writeString(usedAt)
        dest.writeString(createdAt)
        dest.writeInt(if (isUsable) 1 else 0)
        dest.writeString(couponCode)
        dest.writeString(barcode)
        dest.writeInt(if (read) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CouponData> {
            override fun createFromParcel(source: Parcel): CouponData {
                val loader = CouponData::class.java.classLoader
                return CouponData(
                    source.readValue(loader) as Int?,
                    source.readValue(loader) as Int?,
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readValue(loader) as Int?,
                    source.readString(),
                    source.readString(),
                    source.readValue(loader) as Int?,
                    source.readString(),
                    source.readString(),
                    source.readValue(loader) as Int?,
                    source.readString(),
                    source.readString(),
                    source.readInt() == 1,
                    source.readString(),
                    source.readString(),
                    source.readInt() == 1,
                    source.readString(),
                    source.readString(),
                ).also { it.read = source.readInt() == 1 }
            }

            override fun newArray(size: Int): Array<CouponData?> = arrayOfNulls(size)
        }
    }
}
