/*
 * Renders one numeric-entry question with its unit label into a parent LinearLayout and exposes
 * the typed text as the answer. render inflates the layout and stores the input, title and error
 * views that isValid and the text watchers later dereference with !!, so it must run before them.
 * Every text change first resets the valid styling and then calls listener.onDone. isValid only
 * checks that a required field is non-blank, and saveAnswer copies the text into the outgoing JSON
 * object and the saved JSON array.
 */
package app.question.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.config.Answer
import app.config.Question
import app.config.QuestionView
import jp.gartador.rakuen.R
import jp.gartador.rakuen.fragment.user.QuestionController
import org.json.JSONArray
import org.json.JSONObject

class DigitQuestionView(
    private var context: Context?,
    private var fragment: Fragment?,
    private var container: LinearLayout?,
    private var question: Question?,
    private var listener: QuestionController.QuestionCallback?
) : QuestionView {

    /**
     * Null until render assigns them from the inflated layout.
     */
    private var digitInput: EditText? = null
    private var titleView: TextView? = null
    private var errorView: TextView? = null


    /**
     * Restores the valid look: black title and hidden error text.
     */
    private fun applyValidStyle(titleView: TextView, errorView: TextView) {
        titleView.setTextColor(context!!.resources.getColor(R.color.colorBlack, null))
        errorView.visibility = View.GONE
    }

    override fun getQuestionId(): Int {
        return question!!.question_id
    }

    /**
     * The cast throws if answer.value is not a String. Because setText fires the watchers added in
     * render, restoring an answer also resets the styling and calls listener.onDone.
     */
    override fun setAnswer(answer: Answer) {
        val value = answer.value as String
        digitInput?.setText(value)
    }

    /**
     * Non-empty text is put into sendJson under the question id string; saveJson always gets an
     * entry with the numeric id and the text, empty or not. Returns the same sendJson.
     */
    override fun saveAnswer(sendJson: JSONObject, saveJson: JSONArray): Any {
        val questionId: String = question?.question_id.toString()
        val value: String = digitInput?.text.toString()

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
     * A required field that is empty or blank returns false and leaves the styling as it is; every
     * other case resets the valid styling and returns true.
     */
    override fun isValid(): Boolean {
        if (question?.is_required == 1) {
            val inputValue = digitInput?.text
            if (inputValue.isNullOrEmpty() || inputValue.isBlank()) {
                return false
            }

            applyValidStyle(titleView!!, errorView!!)
            return true
        }

        applyValidStyle(titleView!!, errorView!!)
        return true
    }

    // 質問項目作成
    override fun render() {
        // Question周りのレイアウトを作る
        val layoutInflater: LayoutInflater = fragment!!.layoutInflater
        val questionView = layoutInflater.inflate(R.layout.user_question_digit, null)

        // 質問title, 必須画像を設定
        titleView = questionView.findViewById<View>(R.id.title_textView) as TextView
        titleView?.text = question?.title
        val requiredImgView: ImageView = questionView.findViewById<View>(R.id.required_imageView) as ImageView

        if (question?.is_required == 0) {
            requiredImgView.setImageResource(2131230937)
        } else {
            requiredImgView.setImageResource(2131230936)
        }

        // 答え欄を表示
        digitInput = questionView.findViewById<View>(R.id.digit_editText) as EditText
        // Cleared before any watcher is attached, so this does not trigger onDone.
        digitInput!!.editableText.clear()

        // Any edit clears the error state; onTextChanged runs for both watchers before
        // afterTextChanged, so the styling is reset before the controller hears of the change.
        digitInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // no-op
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                applyValidStyle(titleView!!, errorView!!)
            }
        })

        // Every edit, including deleting all text, reaches the controller through onDone.
        digitInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    listener?.onDone()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // no-op
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // no-op
            }

        }
        )

        // 単位表示
        val unitTextView: TextView = questionView.findViewById<View>(R.id.unit_textView) as TextView
        // The unit label sits beside the input; a null question or unit leaves it empty.
        unitTextView.text = question?.unit

        errorView = questionView.findViewById<View>(R.id.error_textView) as TextView
        errorView?.visibility = View.GONE

        // Question周りのviewを設定
        container!!.addView(questionView, container!!.childCount)
    }
}
