package app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * api/config の data：アプリ設定一式
 */
@Serializable
data class AppConfigData(
    @SerialName("birthday_coupon_setting")
    val birthdayCouponSetting: BirthdayCouponSetting? = null,
    @SerialName("coupon_setting")
    val couponSetting: CouponSetting? = null,
    @SerialName("login_screen")
    val loginScreen: LoginScreen? = null,
    @SerialName("point_basic_setting")
    val pointBasicSetting: PointBasicSetting? = null,
    val questions: List<Question> = emptyList(),
    val term: Term? = null,
    @SerialName("user_property_columns")
    val userPropertyColumns: List<UserPropertyColumn> = emptyList()
)
