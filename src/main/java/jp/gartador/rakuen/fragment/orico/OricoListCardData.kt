/*
 * Six mutable nullable strings defaulting to empty; even isDefault is stored as text.
 */
package jp.gartador.rakuen.fragment.orico

data class OricoListCardData(
    var id: String? = "",
    var gmoCardNo: String? = "",
    var gmoCardSeq: String? = "",
    var gmoCardName: String? = "",
    var memberId: String? = "",
    var isDefault: String? = "",
)
