/*
 * Converts description text that may contain HTML into styled display text.
 */
package app.storage

import androidx.core.text.HtmlCompat

/**
 * Turns the description text of events and spots into display text: HTML markup is rendered and
 * line breaks are kept. Null gives an empty text.
 */
object DateFormatHelper {

    @JvmStatic
    fun formatText(text: String?): CharSequence {
        if (text.isNullOrEmpty()) return ""
        // Windows line ends are replaced first so that each becomes one <br>; otherwise fromHtml
        // would fold the newlines into spaces.
        val html = text.replace("\r\n", "\n").replace("\n", "<br>")
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
