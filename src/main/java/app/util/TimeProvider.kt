/*
 * Returns a new Date holding the system clock's time on each call.
 */
package app.util

import java.util.Date

/** The current time for the point screens. */
object TimeProvider {
    fun now(): Date = Date()
}
