/*
 * Mutable user information record; id defaults to 0, both flags to false, and each nullable string
 * field to an empty string, so a no-argument instance has no nulls.
 */
package jp.gartador.rakuen.fragment.orico

data class OricoUserInfoData(
        var id: Int = 0,
        var customerCode: String? = "",
        var email: String? = "",
        var mobilePhone: String? = "",
        var hasPasscode: Boolean = false,
        var affiliateId: String? = "",
        var hasTopicUnread: Boolean = false,
        var receiveSms: String? = "",
        var passwordExpiredAt: String? = "",
        var tellChange: String? = "",
        var emailChange: String? = ""
)
