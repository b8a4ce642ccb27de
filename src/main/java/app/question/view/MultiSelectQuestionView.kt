/*
 * Builds one multiple-choice question on screen as a title, a required marker, a column of
 * checkbox cells and a hidden error text, then reads the ticked options back out as JSON. `render`
 * must run before anything else. It inflates the layout, stores the title and error views and
 * creates the cells, and `setAnswer`, `saveAnswer`, `isValid` and the click handler all depend on
 * those. A click flips its cell, hides the error and calls the listener's `onDone`. `setAnswer`
 * and `saveAnswer` match options by their displayed text.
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
import jp.gartador.rakuen.fragment.ui.cells.CheckBoxTextCell
import jp.gartador.rakuen.fragment.user.QuestionController.CheckBoxColors
import jp.gartador.rakuen.fragment.user.QuestionController.QuestionCallback
import org.json.JSONArray
import org.json.JSONObject
import app.storage.DensityUtil

class MultiSelectQuestionView(
    private val context: Context?,
    private val fragment: Fragment?,
    private val container: LinearLayout?,
    private val question: Question?,
    private val listener: QuestionCallback?,
    private val answerInfo: CheckBoxColors?
) : QuestionView {

    private var titleView: TextView? = null
    private var errorView: TextView? = null
    /**
     * Cells in option order, filled only by `addCheckBoxes`, so until `render` runs `saveAnswer`
     * writes an empty value and a required question fails `isValid`.
     */
    private val cellViews = mutableListOf<CheckBoxTextCell>()

    /**
     * Does nothing when the question has no options; otherwise three options give cell, space,
     * cell, space, cell, with no space after the last cell.
     */
    private fun addCheckBoxes(layout: LinearLayout) {
        val options = question?.options ?: return
        for (i in options.indices) {
            val cell = CheckBoxTextCell(context!!)
            cell.setStateLabels(answerInfo!!.unchecked, answerInfo!!.checked, answerInfo!!.check)
            cell.setText(options[i])
            // Android P (API 28) and later use the `_v28` line-height dimension; older versions
            // use the base one.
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
            // The clicked view passed in is this same cell, so `onCellClick` receives it twice.
            cell.setOnClickListener { onCellClick(cell, this, it) }
            layout.addView(cell)

            // Vertical gap between consecutive options
            if (i != options.size - 1) {
                val space = Space(context)
                val dp15 = DensityUtil.dpToPxCeil(15f)
                // Zero width and a height of 15dp, rounded up to whole pixels.
                val lp = LinearLayout.LayoutParams(0, dp15)
                layout.addView(space, lp)
            }
            cellViews.add(cell)
        }
    }

    /**
     * Toggles from the cell's current state, so each click flips it whether or not other cells are
     * ticked; `titleView` and `errorView` must already exist from `render`.
     */
    private fun onCellClick(checkBoxText: CheckBoxTextCell, multiSelect: MultiSelectQuestionView, view: View) {
        val clickedView = view as CheckBoxTextCell
        val isChecked = !clickedView.isChecked()
        checkBoxText.setChecked(isChecked, true)
        // The error is cleared even when the click unticks the last ticked box.
        multiSelect.clearError(multiSelect.titleView!!, multiSelect.errorView!!)
        multiSelect.listener?.onDone()
    }

    /**
     * Shared by clicks and `isValid`: turns the title back to black and hides the error text.
     */
    private fun clearError(titleView: TextView, errorView: TextView) {
        titleView.setTextColor(context!!.resources.getColor(R.color.colorBlack, null))
        errorView.visibility = View.GONE
    }

    override fun getQuestionId(): Int {
        return question!!.question_id
    }

    /**
     * Unticks every cell, then ticks each cell whose text equals one of the values; `answer.value`
     * must be an `Array<String>` or the cast throws, and values matching no option are ignored.
     */
    override fun setAnswer(answer: Answer) {
        for (cell in cellViews) {
            cell.setChecked(false, false)
            val values = answer.value as Array<String>
            for (value in values) {
                if (value == cell.getText().text) {
                    cell.setChecked(true, false)
                }
            }
        }
    }

    /**
     * For question 7 with "B" and "C" ticked, `sendJson` gets "7" -> ["B","C"] and `saveJson` gets
     * {"question_id":7,"value":["B","C"]}. With nothing ticked, `sendJson` is left unchanged but
     * `saveJson` still gets an empty array.
     */
    override fun saveAnswer(sendJson: JSONObject, saveJson: JSONArray): Any {
        val key = question?.question_id.toString()
        val selected = mutableListOf<String>()

        for (cell in cellViews) {
            if (cell.isChecked()) {
                selected.add(cell.getText().text.toString())
            }
        }

        val json = JSONObject().apply {
            // The id round-trips through the string key, so `question` must be set here.
            put("question_id", key.toInt())
        }

        if (selected.isNotEmpty()) {
            val array = JSONArray(selected)
            sendJson.put(key, array)
            json.put("value", array)
        } else {
            json.put("value", JSONArray())
        }

        saveJson.put(json)
        return sendJson
    }

    override fun render() {
        val view: View = fragment!!.layoutInflater.inflate(R.layout.user_question_multiple_select, null)
        titleView = view.findViewById<View>(R.id.title_textView) as TextView
        titleView?.text = question?.title
        val requiredImage = view.findViewById<View>(R.id.required_imageView) as ImageView
        // Any `is_required` other than 0 shows the second image, while `isValid` only enforces a
        // tick when the value is exactly 1.
        if (question?.is_required == 0) {
            requiredImage.setImageResource(2131230937)
        } else {
            requiredImage.setImageResource(2131230936)
        }
        question?.options?.let {
            addCheckBoxes(view.findViewById<View>(R.id.checkbox_linearLayout) as LinearLayout)
        }
        errorView = view.findViewById<View>(R.id.error_textView) as TextView
        errorView?.visibility = View.GONE

        // Appended at the end, so questions appear in the order their `render` calls run.
        container!!.addView(view, container!!.childCount)
    }

    /**
     * A required question passes once any cell is ticked. Failure returns false without touching
     * the title or error view.
     */
    override fun isValid(): Boolean {
        if (question?.is_required == 1) {
            for (cell in cellViews) {
                if (cell.isChecked()) {
                    clearError(titleView!!, errorView!!)
                    return true
                }
            }
            return false
        } else {
            clearError(titleView!!, errorView!!)
            return true
        }
    }
}
