/*
 * Reformats the field after every edit. Commas are stripped, and all-digit text is regrouped with
 * a US-symbol pattern through BigInteger, so long input never overflows. For example, "1234567" is
 * written back as "1,234,567", with the cursor at the end.
 */
package watcher

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Keeps the digits of [editText] grouped by thousands with commas ("12345" becomes "12,345") and
 * the cursor at the end.
 */
class ThousandsSeparatorWatcher(private val editText: EditText) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val digits = s?.toString()?.replace(",", "") ?: return
        // Empty text, or text holding anything besides digits and commas (a minus sign or a
        // decimal point), is left as typed.
        if (digits.isEmpty() || !digits.all { it.isDigit() }) return
        val formatted = DecimalFormat("#,###", DecimalFormatSymbols(Locale.US)).format(digits.toBigInteger())
        // When the text is already grouped, nothing is rewritten, so the cursor is not moved
        // needlessly.
        if (formatted == s.toString()) return
        // Detaching around setText keeps this watcher from running again on its own change.
        editText.removeTextChangedListener(this)
        editText.setText(formatted)
        editText.setSelection(formatted.length)
        editText.addTextChangedListener(this)
    }
}
