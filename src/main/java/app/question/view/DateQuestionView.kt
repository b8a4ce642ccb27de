/*
 * Renders one date question into a parent LinearLayout and keeps its answer as slash-separated
 * text in an InputField. render must run first: it inflates the question layout, creates the input
 * and stores the title, input and error views that onDateSet, applyValid and isValid later
 * dereference with !!. Tapping the field opens a spinner-style DatePickerDialog seeded from the
 * current text, and a picked date is written back, restyled and reported through listener.onDone.
 * isValid only checks that a required field is non-blank, and saveAnswer copies the text into the
 * outgoing JSON object and the saved JSON array.
 */
package app.question.view

import android.app.DatePickerDialog
import android.content.Context
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.config.Answer
import app.config.Question
import app.config.QuestionView
import io.sentry.android.core.SentryLogcatAdapter
import jp.gartador.rakuen.R
import jp.gartador.rakuen.fragment.ui.components.InputField
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.fragment.user.QuestionController
import org.json.JSONArray
import org.json.JSONObject
import java.text.ParseException
import java.util.Date
import java.util.Locale

/**
 * Implements QuestionView for a single question; every constructor argument is nullable, yet
 * render and several other methods assert context, fragment, container or question with !!.
 */
class DateQuestionView(
    private var context: Context?,
    private var fragment: Fragment?,
    private var container: LinearLayout?,
    private var question: Question?,
    private var listener: QuestionController.QuestionCallback?
) : QuestionView {
    /**
     * Log tag used when the field's existing text cannot be parsed as a date.
     */
    private val tag = "DateView"

    /**
     * These three views stay null until render assigns them, so calling onDateSet, applyValid or
     * isValid earlier throws on their !! dereferences.
     */
    private var input: InputField? = null
    private var titleView: TextView? = null
    private var errorView: TextView? = null


    /**
     * Switches the field between its empty and filled look; null text counts as empty.
     */
    private fun updateIndicator(input: InputField) {
        if (input.text.isNullOrEmpty()) {
            input.applyEmptyStyle()
        } else {
            input.applyFilledStyle()
        }
    }

    private fun showDatePicker(v: View) {
        // Use the current date as the default date in the picker
        val c: Calendar = Calendar.getInstance()
        // Today's date is the fallback whenever the field is empty or its text cannot be parsed.
        var year: Int = c.get(Calendar.YEAR)
        var month: Int = c.get(Calendar.MONTH)
        var day: Int = c.get(Calendar.DAY_OF_MONTH)

        // 日付入力が存在していればその日付をdefaultにする
        val input: EditText = v as EditText
        // Only a non-empty field overrides the default, and it is parsed with the same
        // year/month/day slash pattern the hint shows. If parsing fails the error is logged and c
        // still holds today, so the re-read below yields today's date.
        if (input.text.toString() != "") {
            val sdf: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
            try {
                // Setting date to Calendar
                val date: Date = sdf.parse(input.text.toString())
                c.setTime(date)
            } catch (e: ParseException) {
                SentryLogcatAdapter.e(tag, "ParseException occurred:", e)
            }

            // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so no
            // adjustment is made here.
            year = c.get(Calendar.YEAR)
            month = c.get(Calendar.MONTH)
            day = c.get(Calendar.DAY_OF_MONTH)
        }

        // No listener is passed to the constructor; it is attached after the picker is configured.
        val dpd = DatePickerDialog(
            context!!,
            DatePickerDialog.THEME_HOLO_LIGHT,
            null,
            year,
            month,
            day
        )
        // Hides the calendar view so the picker shows only its spinners.
        dpd.datePicker.calendarViewShown = false
        dpd.setOnDateSetListener { view, year, month, dayOfMonth ->
            onDateSet(view, year, month, dayOfMonth)
        }
        dpd.show()
    }

    /**
     * Writes the picked date back into the field. The picker's month is zero-based, so 1 is added,
     * and %s adds no zero padding: year Y, monthOfYear 2 and dayOfMonth 5 give Y/3/5.
     */
    private fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val text: String = java.lang.String.format(
            "%s/%s/%s",
            year,
            monthOfYear + 1,
            dayOfMonth
        )
        input?.setText(text)

        // Picking a date refreshes the empty/filled indicator and clears any error styling before
        // the controller is told the answer changed.
        applyValid(input!!, titleView!!, errorView!!)
        listener?.onDone()
    }

    /**
     * Puts the question in its valid look: indicator updated from the current text, title back to
     * black, error text hidden.
     */
    private fun applyValid(
        inputField: InputField,
        titleView: TextView,
        errorView: TextView
    ) {
        updateIndicator(inputField)

        titleView.setTextColor(context!!.resources.getColor(R.color.colorBlack, null))
        errorView.visibility = View.GONE
    }

    override fun getQuestionId(): Int {
        return question!!.question_id
    }

    /**
     * The cast throws if answer.value is not a String; before render the input is null and nothing
     * happens, and the indicator style is not refreshed here.
     */
    override fun setAnswer(answer: Answer) {
        val value = answer.value as String
        input?.setText(value)
    }

    /**
     * sendJson gets the answer only when it is non-empty, keyed by the question id as a string;
     * saveJson always gets an entry with the numeric id and the text, even when empty. The same
     * sendJson passed in is returned.
     */
    override fun saveAnswer(sendJson: JSONObject, saveJson: JSONArray): Any {
        val questionId: String = question?.question_id.toString()
        val value: String = input?.text.toString()

        if (value.isNotEmpty()) {
            sendJson.put(questionId, value)
        }

        val jsonObject = JSONObject()
        jsonObject.put("question_id", questionId.toInt())
        jsonObject.put("value", value)
        saveJson.put(jsonObject)

        return sendJson
    }

    /**
     * Only required questions (is_required == 1) can fail, and only when the text is empty or
     * whitespace; that case returns false without touching the styling. Every passing case resets
     * the valid styling.
     */
    override fun isValid(): Boolean {
        if (question?.is_required == 1) {
            val inputValue = input?.text
            if (inputValue.isNullOrEmpty() || inputValue.isBlank()) {
                return false
            }

            applyValid(input!!, titleView!!, errorView!!)
            return true
        }
        applyValid(input!!, titleView!!, errorView!!)
        return true
    }

    // 質問項目作成
    override fun render() {
        // Question周りのレイアウトを作る
        val layoutInflater: LayoutInflater = fragment!!.layoutInflater
        val questionView = layoutInflater.inflate(jp.gartador.rakuen.R.layout.user_question_date, null)

        // 質問title, 必須画像を設定
        titleView = questionView.findViewById<View>(jp.gartador.rakuen.R.id.title_textView) as TextView
        titleView?.text = question?.title
        val requiredImgView: ImageView = questionView.findViewById<View>(jp.gartador.rakuen.R.id.required_imageView) as ImageView

        // is_required 0 selects one icon; any other value, including a null question, selects the
        // other.
        if (question?.is_required == 0) {
            requiredImgView.setImageResource(2131230937)
        } else {
            requiredImgView.setImageResource(2131230936)
        }

        // 答え欄を表示
        val pickDateLayoutView: LinearLayout = questionView.findViewById<View>(jp.gartador.rakuen.R.id.date_linearLayout) as LinearLayout
        // The field is cleared right after creation so a fresh render starts empty, and the same
        // placeholder is also set as its hint.
        input = TextFieldStyles.createLimitedInputField(
            context!!,
            "YYYY/MM/DD",
            10,
            true
        )
        input?.editableText?.clear()

        input?.hint = "YYYY/MM/DD"
        pickDateLayoutView.addView(
            input, LayoutParamsFactory.create(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                0f,
                0f,
                0f,
                0f
            )
        )

        // Each tap opens the date picker seeded from the field's current text.
        input?.setOnClickListener { view ->
            showDatePicker(view)
        }

        errorView = questionView.findViewById<View>(jp.gartador.rakuen.R.id.error_textView) as TextView
        errorView?.visibility = View.GONE

        // Question周りのviewを設定
        container!!.addView(questionView, container!!.childCount)
    }
}
