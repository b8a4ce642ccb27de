/*
 * Groups configuration sections in one object; only point_basic_setting is declared nullable,
 * while questions and user_property_columns are lists.
 */
package jp.gartador.rakuen.data.model

data class ConfigResponse(
    val birthday_coupon_setting: BirthdayCouponSetting,
    val coupon_setting: CouponSetting,
    val login_screen: LoginScreen,
    val point_basic_setting: PointBasicSetting?,
    val questions: List<Question>,
    val term: Term,
    val user_property_columns: List<UserPropertyColumn>
)
