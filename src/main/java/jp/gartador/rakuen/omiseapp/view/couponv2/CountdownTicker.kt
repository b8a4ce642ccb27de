/*
 * Counts down in whole seconds on a Handler: each run shows the remaining time as mm:ss, then
 * either calls onFinished once it is zero or below, or subtracts a second and reposts itself one
 * second later. The setters change the target view or remaining time for the next tick.
 */
package jp.gartador.rakuen.omiseapp.view.couponv2

import android.os.Handler
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class CountdownTicker(
    private var handler: Handler,
    private var textView: TextView,
    private var remainingTimeMs: Long,
    private val onFinished: () -> Unit
) : Runnable {

    fun setRemainingTimeMs(remainingTimeMs: Long) {
        this.remainingTimeMs = remainingTimeMs
    }

    fun setTextView(textView: TextView) {
        this.textView = textView
    }

    override fun run() {
        val dateFormat = SimpleDateFormat("mm:ss", Locale.getDefault())
        // The value is a duration, so it must not be shifted by the local time zone offset
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        textView.text = dateFormat.format(maxOf(remainingTimeMs, 0L))

        if (remainingTimeMs <= 0) {
            onFinished()
            return
        }

        remainingTimeMs -= 1000
        handler.postDelayed(this, 1000L)
    }

}
