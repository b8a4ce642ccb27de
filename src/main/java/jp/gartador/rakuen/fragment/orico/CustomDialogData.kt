/*
 * Mutable title, message, button text and click listener for one alert dialog.
 */
package jp.gartador.rakuen.fragment.orico

data class CustomDialogData(
    var title: String? = "",
    var message: String? = "",
    var buttonTitle: String? = "",
    var listener: OricoFragmentListener? = null,
)
