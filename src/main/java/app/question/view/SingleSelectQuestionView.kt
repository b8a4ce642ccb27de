/*
 * Builds one single-choice question as a title, a required marker, a column of radio cells and a
 * hidden error text. The choice lives in `selectedIndex`, not in the cells. A click on an
 * unchecked cell stores that cell's index, redraws every cell through `updateSelection` so only
 * that one shows checked, clears the error and calls the listener's `onDone`. `setAnswer` restores
 * the choice by matching a stored string against the option texts, and `saveAnswer` writes the
 * chosen text as JSON. `render` must run first, because it creates the views every other method
 * reads.
 */
package app.question.view

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.config.Answer
import app.config.Question
import app.config.QuestionView
import jp.gartador.rakuen.R
import jp.gartador.rakuen.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.rakuen.fragment.user.QuestionController.CheckBoxColors
import jp.gartador.rakuen.fragment.user.QuestionController.QuestionCallback
import org.json.JSONArray
import org.json.JSONObject
import app.storage.DensityUtil

class SingleSelectQuestionView(
    private val context: Context?,
    private val fragment: Fragment?,
    private val container: LinearLayout?,
    private val question: Question?,
    private val listener: QuestionCallback?,
    private val answerInfo: CheckBoxColors?
) : QuestionView {

    private var titleView: TextView? = null
    private var errorView: TextView? = null
    private val optionViews = mutableListOf<RadioButtonTextCell>()
    /**
     * Position in `optionViews` of the chosen option, or -1 while nothing is chosen; written by
     * clicks and `setAnswer`, read by `saveAnswer`, `isValid` and `updateSelection`.
     */
    private var selectedIndex: Int = -1

    private fun addOptions(layout: LinearLayout) {
        val options = question?.options ?: return
        for (i in options.indices) {
            val cell = RadioButtonTextCell(context!!)
            cell.setStateLabels(answerInfo!!.unchecked, answerInfo!!.checked)
            // Each cell is added once in order, so its index equals its position in `optionViews`;
            // `updateSelection` compares `selectedIndex` with that position.
            cell.index = i
            cell.setText(options[i])
            val lineHeightDimension = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                    context!!.resources.getDimension(R.dimen.fragment_user_account_textview_line_height_v28)
                }
                else -> {
                    context!!.resources.getDimension(R.dimen.fragment_user_account_textview_line_height)
                }
            }
            cell.setTextLineHeight(lineHeightDimension)
            cell.setMultiline(true)
            // The clicked view passed in is this same cell.
            cell.setOnClickListener { onOptionClick(this, it) }
            layout.addView(cell)

            // Vertical gap between consecutive options
            if (i != options.size - 1) {
                val space = Space(context)
                val dp15 = DensityUtil.dpToPxCeil(15f)
                val lp = LinearLayout.LayoutParams(0, dp15)
                layout.addView(space, lp)
            }
            optionViews.add(cell)
        }
    }

    private fun onOptionClick(single: SingleSelectQuestionView, view: View) {
        val clickedView = view as RadioButtonTextCell
        // Clicking the already checked option does nothing, so a choice can be changed but never
        // cleared, and no `onDone` fires.
        if (clickedView.isChecked()) return
        selectedIndex = clickedView.index
        updateSelection()
        single.clearError(single.titleView!!, single.errorView!!)
        single.listener?.onDone()
    }

    private fun clearError(titleView: TextView, errorView: TextView) {
        titleView.setTextColor(context!!.resources.getColor(R.color.colorBlack, null))
        errorView.visibility = View.GONE
    }

    override fun getQuestionId(): Int {
        return question!!.question_id
    }

    /**
     * `answer.value` must be a `String` or the cast throws. If no option matches, every cell is
     * unchecked but `selectedIndex` keeps its previous value. If two options share the text, both
     * show checked and the later one's index is kept.
     */
    override fun setAnswer(answer: Answer) {
        for (cell in optionViews) {
            val value = answer.value as String
            val isChecked = value == cell.getText().text
            if (isChecked) {
                selectedIndex = cell.index
                cell.setCheckedState(true, true)
            } else {
                cell.setCheckedState(false, true)
            }
        }
    }

    /**
     * With question 7 and "B" chosen, `sendJson` gets "7" -> "B" and `saveJson` gets
     * {"question_id":7,"value":"B"}. With no choice, or an option whose text is empty, only
     * `saveJson` gets an entry, with value "".
     */
    override fun saveAnswer(sendJson: JSONObject, saveJson: JSONArray): Any {
        val key = question?.question_id.toString()
        var answer = ""
        for (cell in optionViews) {
            // Matches by stored index rather than by each cell's checked state.
            if (selectedIndex == cell.index) {
                answer = cell.getText().text.toString()
            }
        }
        val json = JSONObject().apply {
            put("question_id", key.toInt())
        }

        if (answer.isNotEmpty()) {
            sendJson.put(key, answer)
            json.put("value", answer)
        } else {
            json.put("value", "")
        }
        saveJson.put(json)
        return sendJson
    }

    override fun render() {
        val view: View = fragment!!.layoutInflater.inflate(R.layout.user_question_single_select, null)
        titleView = view.findViewById<View>(R.id.title_textView) as TextView
        titleView?.text = question?.title
        val requiredImage = view.findViewById<View>(R.id.required_imageView) as ImageView
        // Any `is_required` other than 0 shows the second image, while `isValid` only enforces a
        // choice when the value is exactly 1.
        if (question?.is_required == 0) {
            requiredImage.setImageResource(2131230937)
        } else {
            requiredImage.setImageResource(2131230936)
        }
        question?.options?.let {
            addOptions(view.findViewById<View>(R.id.radio_button_linearLayout) as LinearLayout)
        }

        errorView = view.findViewById<View>(R.id.error_textView) as TextView
        errorView?.visibility = View.GONE

        // Appended at the end, so questions appear in the order their `render` calls run.
        container!!.addView(view, container!!.childCount)
    }

    /**
     * A required question passes once `selectedIndex` is not -1. Failure returns false without
     * touching the title or error view.
     */
    override fun isValid(): Boolean {
        if (question?.is_required == 1) {
            if (selectedIndex == -1) {
                return false
            } else {
                clearError(titleView!!, errorView!!)
                return true
            }
        } else {
            clearError(titleView!!, errorView!!)
            return true
        }
    }

    /**
     * Redraws every cell from `selectedIndex`: with index 2 chosen only the third cell shows
     * checked, and with -1 none do.
     */
    private fun updateSelection() {
        for (i in optionViews.indices) {
            val cell = optionViews[i]
            if (selectedIndex == i) {
                cell.setCheckedState(true, true)
            } else {
                cell.setCheckedState(false, true)
            }
        }
    }
}
