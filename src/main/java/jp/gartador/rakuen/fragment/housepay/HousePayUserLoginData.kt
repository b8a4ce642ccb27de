/*
 * Login response fields for token type, access and refresh tokens and a message, all nullable and
 * defaulting to empty strings.
 */
package jp.gartador.rakuen.fragment.housepay

data class HousePayUserLoginData(
    var tokenType: String? = "",
    var accessToken: String? = "",
    var refreshToken: String? = "",
    var message: String? = ""
)
