/*
 * Adds thousands separators to text that holds an integer.
 */
package app.storage

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Formats a number given as text with a thousands separator: "1234567" gives "1,234,567".
 * Text that is not an integer is returned unchanged.
 */
object NumberFormatter {

    @JvmStatic
    fun format(number: String?): String {
        if (number == null) return ""
        // Trimmed digits with an optional sign parse; inputs such as "12.5", "abc" or values
        // beyond Long are returned as given, untrimmed.
        val value = number.trim().toLongOrNull() ?: return number
        // Locale.US keeps the comma separator on every device, so "-1234567" gives "-1,234,567".
        return DecimalFormat("#,###", DecimalFormatSymbols(Locale.US)).format(value)
    }
}
