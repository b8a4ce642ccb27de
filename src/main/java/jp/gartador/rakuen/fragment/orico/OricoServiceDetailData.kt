/*
 * Mutable service detail record; id defaults to 0 and each nullable string field to an empty
 * string.
 */
package jp.gartador.rakuen.fragment.orico

data class OricoServiceDetailData(
        var id: Int = 0,
        var name: String? = "",
        var subdomain: String? = "",
        var cardTemplate: String? = "",
        var cardCustomStyle: String? = "",
        var logo: String? = ""
)
