/*
 * Formats a Date as a slash-separated year/month/day string in the default time zone, with a new
 * SimpleDateFormat for each call so no instance is shared between threads.
 */
package app.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats a point of time as the date the point screens show (yyyy/MM/dd). */
object DateFormatter {
    fun format(date: Date): String = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN).format(date)
}
