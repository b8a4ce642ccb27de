/*
 * Builds one question view per supported question in the adapter's list, renders it and keeps it
 * in list order, so the same views can later be prefilled, validated and asked for answers. Colors
 * and callback live in fields that are read only while views are constructed, so setColors and
 * setCallback must run before createQuestionViews; later calls do not reach views already built.
 * applyAnswers, isAllAnswered and collectAnswers act only on views created so far.
 */
package jp.gartador.rakuen.fragment.user

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.config.AnswerList
import app.config.AnswerListAdapter
import app.config.QuestionView
import enums.QuestionType
import org.json.JSONArray
import org.json.JSONObject
import app.question.view.DateQuestionView
import app.question.view.DigitQuestionView
import app.question.view.FreeWordQuestionView
import app.question.view.MultiSelectQuestionView
import app.question.view.SingleSelectQuestionView

/**
 * 質問・回答系のViewについての
 * 設定、表示、回答処理を担うクラス。
 */
class QuestionController(
    private val context: Context,
    private val rootFragment: Fragment,
    private val rootView: LinearLayout,
    private val questionList: AnswerListAdapter?) {

    /**
     * Holds only questions whose category matched a known type, in the order of
     * questionList.questions.
     */
    private val questionViews: ArrayList<QuestionView> = ArrayList()
    /** 各QuestionViewに渡すcallback */
    private var callback: QuestionCallback? = null
    private var colors: CheckBoxColors? = null

    /**
     * 質問配列に対しての処理
     * 1)QuestionViewの生成
     * 2)QuestionViewのセットアップ
     * 3)必要ならsetColors, setCallbackの後に呼ぶ
     */
    fun createQuestionViews() {
        // A null adapter or null question list creates nothing, which leaves isAllAnswered false.
        questionList?.questions?.let {
            for (i in 0 until it.size) {
                val question = it[i]

                var questionView: QuestionView? = null

                // A category matching none of the five type ids leaves questionView null, so that
                // question gets no view, is never validated and contributes no answer.
                when {
                    /**
                     * 自由入力
                     */
                    question.category == QuestionType.FREE_WORD.typeId -> {
                        questionView = FreeWordQuestionView(context, rootFragment, rootView, question, callback)
                    }

                    /**
                     * 単一選択
                     */
                    question.category == QuestionType.SINGLE_SELECT.typeId -> {
                        // Only the two select views receive colors, and the value may still be
                        // null if setColors was not called.
                        questionView = SingleSelectQuestionView(
                            context, rootFragment, rootView, question, callback,
                            colors)
                    }

                    /**
                     * 複数選択
                     */
                    question.category == QuestionType.MULTIPLE_SELECT.typeId -> {
                        questionView = MultiSelectQuestionView(
                            context, rootFragment, rootView, question, callback,
                            colors)
                    }

                    /**
                     * 日付選択
                     */
                    question.category == QuestionType.DATE.typeId -> {
                        questionView = DateQuestionView(context, rootFragment, rootView, question, callback)
                    }

                    /**
                     * 数値入力
                     */
                    question.category == QuestionType.DIGIT.typeId -> {
                        questionView = DigitQuestionView(context, rootFragment, rootView, question, callback)
                    }
                }

                // Each view is rendered as soon as it is built and only then tracked.
                questionView?.let { qv ->
                    qv.render()
                    questionViews.add(qv)
                }
            }
        }
    }

    /** 回答チェック（質問が無い場合はfalse） */
    val isAllAnswered: Boolean
        get() {
            for (qv in questionViews) {
                if (!qv.isValid) return false
            }
            // Stops at the first invalid view; with zero tracked views the loop finds nothing
            // invalid, yet the result is false.
            return questionViews.isNotEmpty()
        }

    /**
     * 回答内容の抽出
     * sendJsonとsaveJsonに各質問の回答を書き込む
     * @param sendJson 送信用jsonデータ
     * @param saveJson QuestionListの回答更新用jsonデータ
     */
    fun collectAnswers(sendJson: JSONObject, saveJson: JSONArray) {
        // Every view writes into the same two JSON containers in creation order; what each adds
        // depends on its own saveAnswer.
        for (qv in questionViews) {
            qv.saveAnswer(sendJson, saveJson)
        }
    }

    fun setColors(colors: CheckBoxColors?) {
        this.colors = colors
    }

    fun setCallback(callback: QuestionCallback?) {
        this.callback = callback
    }

    /**
     * 回答データのうち質問IDが一致するものを
     * 各QuestionViewに反映させる
     * @param answerList 回答データ
     */
    fun applyAnswers(answerList: AnswerList?) {
        // Every answer is compared with every view, so duplicate answers for one questionId call
        // setAnswer repeatedly and the last one applied wins; a null answerList or answers leaves
        // all views unchanged.
        for (quest in questionViews) {
            answerList?.answers?.let {
                for (j in it.indices) {
                    val answer = it[j]
                    if (quest.questionId == answer.questionId) {
                        quest.setAnswer(answer)
                    }
                }
            }
        }
    }

    /**
     * CheckBox描画用
     */
    data class CheckBoxColors(val unchecked: String, val checked: String, val check: String)

    interface QuestionCallback {
        fun onDone()
    }
}
