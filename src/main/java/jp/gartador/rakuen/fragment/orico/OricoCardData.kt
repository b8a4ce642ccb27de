/*
 * Card color, login state and three card texts, all mutable, with the texts defaulting to empty.
 */
package jp.gartador.rakuen.fragment.orico

data class OricoCardData(
    var cardType: OricoColor = OricoColor.Default,
    var loginState: OricoLoginState = OricoLoginState.Loading,
    var cardNumber: String? = "",
    var shopMembershipNumber: String? = "",
    var cardName: String? = "",
)
