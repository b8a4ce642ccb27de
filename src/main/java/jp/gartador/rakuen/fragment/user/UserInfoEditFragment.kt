/*
 * Shows a questionnaire about the user, used both during member registration and when editing an
 * existing member's answers. On view creation it builds question views through QuestionController
 * from the app config, then loads answers from the server when a member id exists, or from locally
 * saved JSON during registration. The buttons save answers locally and move on to the next
 * registration screen, or send them to the server, and the view model's state flow drives the
 * loading dialog, the applying of fetched answers and the result dialogs. A keyboard detector is
 * attached in onResume and detached in onPause, and it resizes a spacer at the bottom of the
 * constraint layout so content can move above the keyboard.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.config.AnswerListAdapter
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.omiseapp.viewmodel.QuestionAnswerViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import app.storage.KeyboardVisibilityDetector
import app.storage.setOnDebouncedClick

/**
 * Implements the keyboard listener so the detector created in onResume can report keyboard height
 * and visibility back to this fragment.
 */
class UserInfoEditFragment : AbstractCommonFragment(), KeyboardVisibilityDetector.KeyboardListener {
    /**
     * キーボードの高さに合わせて下部スペーサーの高さを調整する
     *
     * @param keyboardHeight 　キーボードの高さ
     */
    override fun onHeightChanged(keyboardHeight: Int, orientation: Int) {
        StringBuilder().append("onNotifyKeyboardHeightChanged in pixels: ").append(keyboardHeight)

        // A positive height means the keyboard is shown. Zero or less only collapses the spacer to
        // height 0 and keeps the view, so it is reused when the keyboard comes back.
        when (keyboardHeight > 0) {
            true -> {
                // The spacer is created once per inflated view, because keyboardSpacer is reset to
                // null in onCreateView and onDestroy.
                if (keyboardSpacer == null) {
                    val spacer = LinearLayout(rootActivity)
                    spacer.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        keyboardHeight
                    )
                    spacer.orientation = LinearLayout.VERTICAL
                    spacer.id = View.generateViewId()

                    // The spacer is added before the ConstraintSet is cloned and applied, so
                    // applyTo finds a child with the generated id.
                    infoConstraintLayout?.addView(spacer)

                    // Pins the spacer to the parent bottom and hangs spaceEnd on the spacer's top.
                    // A spacer of h pixels therefore lifts the end of the content by h, so an 800
                    // px keyboard raises spaceEnd by 800 px.
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(infoConstraintLayout)
                    constraintSet.connect(spacer.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                    constraintSet.connect(R.id.spaceEnd, ConstraintSet.BOTTOM, spacer.id, ConstraintSet.TOP)
                    constraintSet.applyTo(infoConstraintLayout)

                    keyboardSpacer = spacer
                } else {
                    // Later height changes only resize the existing spacer, and reassigning
                    // layoutParams makes the new height take effect.
                    val layoutParams = keyboardSpacer!!.layoutParams
                    layoutParams.height = keyboardHeight
                    keyboardSpacer!!.layoutParams = layoutParams
                }
            }

            false -> {
                // If the keyboard was never shown there is no spacer, so there is nothing to
                // shrink.
                keyboardSpacer?.let {
                    val layoutParams = it.layoutParams
                    layoutParams.height = 0
                    it.layoutParams = layoutParams
                }
            }
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // When the keyboard hides, focus moves to the container and leaves any text field that had
        // it.
        if (!visible) {
            infoConstraintLayout?.requestFocus()
        }
    }

    /**
     * Read from the arguments in onCreate. True selects edit mode with the register and back
     * buttons, and false selects registration mode with the explanation, next and skip.
     */
    private var isUserInfoEdit = false
    private lateinit var rootActivity: RootActivityImpl

    /**
     * Built in bindViews, and every button handler and isAnswered read it, so bindViews must run
     * before any of them.
     */
    private lateinit var userQuestionCreator: QuestionController
    private lateinit var contentsView: LinearLayout
    private lateinit var explainText: TextView
    private lateinit var nextButton: Button
    private lateinit var skipButton: Button
    private lateinit var registerButton: Button
    private lateinit var backButton: Button
    /**
     * Stays null when no app config is available, and the controller then receives a null adapter.
     */
    private var answerAdapter: AnswerListAdapter? = null
    private var viewModel: QuestionAnswerViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments or no such key, the fragment stays in registration mode.
        arguments?.let {
            isUserInfoEdit = it.getBoolean(ARG_USER_INFO_EDIT, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Casts the host activity to RootActivityImpl. Any other host throws ClassCastException
        // here.
        rootActivity = activity as RootActivityImpl
        val factory = QuestionAnswerViewModel.Factory(rootActivity)
        // The view model is scoped to this fragment, so it outlives view recreation, and its state
        // is collected in onViewCreated.
        viewModel = ViewModelProvider(this, factory)[QuestionAnswerViewModel::class.java]

        val view = inflater.inflate(R.layout.fragment_user_info_edit, container, false)
        // Cleared before binding so that onHeightChanged builds a new spacer inside this layout
        // and does not resize one attached to a discarded view.
        keyboardSpacer = null
        bindViews(view)

        // A non-empty member id means an existing member is editing, so answers are fetched from
        // the server. Their arrival is signalled by the "get_answers" success state.
        if(RootActivityImpl.memberInfo.memberId.isNotEmpty()){
            viewModel?.fetchAnswers(rootActivity.container_app_id, RootActivityImpl.memberInfo.memberId)
        } else {
            // ユーザー登録途中
            if(!rootActivity.omiseViewModel.answerJson.isNullOrEmpty()
                and !rootActivity.omiseViewModel.answerJson.isNullOrBlank()
                and !rootActivity.omiseViewModel.saveAnswerJson.isNullOrEmpty()
                and !rootActivity.omiseViewModel.saveAnswerJson.isNullOrBlank()
            ) {
                // Saved answers are restored only when both stored JSON strings are non-null and
                // non-blank. Otherwise the questions start unanswered.
                viewModel?.loadSavedAnswers()
            }
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        keyboardSpacer?.let {
            // Detaches the spacer from its parent before the reference is dropped.
            val parent = it.parent as ViewGroup
            parent.removeView(it)
        }
        keyboardSpacer = null
    }

    override fun onPause() {
        super.onPause()
        // The keyboard is hidden and the detector unregistered here, and a new detector is
        // registered in onResume, so keyboard callbacks arrive only while the fragment is resumed.
        hideKeyboard()

        viewModel?.resetState()
        keyboardWatcher?.setListener(null)
        keyboardWatcher = null
    }

    override fun onResume() {
        super.onResume()

        // 上部部品の制御

        rootActivity.clearPendingFlag()

        // Sets up the home fragment's header icons and listeners and disables navigation for this
        // screen. Nothing happens if there is no home fragment.
        rootActivity.homeFragment?.let { homeFragment ->
            homeFragment.setLeftIconState(1)

            homeFragment.setRightIconState(1)

            homeFragment.setLeftClickListener(4)

            homeFragment.setRightClickListener(4)

            rootActivity.setNavigationEnabled(false)
        }

        // The content fragment is hidden only when one exists.
        rootActivity.contentFragment?.let { contentFragment ->
            rootActivity.setContentFragmentVisible(false)
        }

        // The null check prevents registering a second detector if onResume runs again without an
        // onPause in between.
        if (keyboardWatcher == null) {
            keyboardWatcher = KeyboardVisibilityDetector(rootActivity).apply {
                setListener(this@UserInfoEditFragment)
                listenForLayout()
            }
        }
    }

    private var infoConstraintLayout: ConstraintLayout? = null

    private var keyboardSpacer: LinearLayout? = null
    private var keyboardWatcher: KeyboardVisibilityDetector? = null

    private fun bindViews(v: View) {
        infoConstraintLayout = v.findViewById<View>(R.id.info_constraintLayout) as ConstraintLayout

        contentsView = v.findViewById(R.id.contents_linearLayout)
        explainText = v.findViewById(R.id.input_information_explain_textView)

        nextButton = v.findViewById(R.id.next_button)
        // Next saves answers locally, then navigates in registration order: favorite shop
        // registration if enabled, else the introduction guide if enabled, else the confirmation
        // screen.
        nextButton.setOnDebouncedClick(activity) {
            // The completeness check runs again at click time, so incomplete answers are never
            // saved and the screen is never left.
            if (!isAnswered()) return@setOnDebouncedClick
            val item = JSONObject()
            val saveJsonParams = JSONArray()
            // collectAnswers fills item with the answers and saveJsonParams with the data kept for
            // restoring them, and both strings are saved together.
            userQuestionCreator.collectAnswers(item, saveJsonParams)
            // When no answers are collected nothing is saved, but navigation still happens.
            if (item.length() > 0) {
                val answer = JSONObject().apply {
                    put("answer", item)
                }
                // The saved payload has the shape {"answer": {...}}, wrapping the collected
                // answers.
                viewModel?.saveAnswersLocally(answer.toString(), saveJsonParams.toString())
            }
            when {
                RootActivityImpl.appInfo.isFavoriteShopRegisterEnabled() -> {
                    callback.navigateTo(tag, "move_user_register_favorite_shop", null)
                }
                RootActivityImpl.appInfo.isIntroductionGuideEnabled() -> {
                    callback.navigateTo(tag, "move_introduction_guide", null)
                }
                else -> {
                    callback.navigateTo(tag, "move_user_register_confirm", null)
                }
            }
        }
        skipButton = v.findViewById(R.id.skip_button)
        skipButton.setOnDebouncedClick(activity) {
            // Skip records the skipped questions and follows the same navigation order as next,
            // without collecting or saving answers.
            rootActivity.omiseViewModel.skipQuestions()
            when {
                RootActivityImpl.appInfo.isFavoriteShopRegisterEnabled() -> {
                    callback.navigateTo(tag, "move_user_register_favorite_shop", null)
                }
                RootActivityImpl.appInfo.isIntroductionGuideEnabled() -> {
                    callback.navigateTo(tag, "move_introduction_guide", null)
                }
                else -> {
                    callback.navigateTo(tag, "move_user_register_confirm", null)
                }
            }
        }
        registerButton = v.findViewById(R.id.do_register_button)
        // Register sends the answers to the server for the current member, and the outcome comes
        // back as the "update_answers" success or an Error state.
        registerButton.setOnDebouncedClick(activity) {
            if (!isAnswered()) return@setOnDebouncedClick
            val item = JSONObject()
            val saveJsonParams = JSONArray()
            userQuestionCreator.collectAnswers(item, saveJsonParams)
            // Without any collected answer or without a member id, the click only passes the
            // completeness check and does nothing.
            if (item.length() > 0 && RootActivityImpl.memberInfo.memberId.isNotEmpty()) {
                val answer = JSONObject().apply {
                    put("answer", item)
                }
                viewModel?.updateAnswers(rootActivity.container_app_id, RootActivityImpl.memberInfo.memberId, answer.toString(), saveJsonParams.toString())
            }
        }
        backButton = v.findViewById(R.id.back_button)
        backButton.setOnDebouncedClick(activity) {
            rootActivity.supportFragmentManager.popBackStack()
        }

        // Exactly one of next or register is visible, and it is the button that updateButtonStates
        // styles for the current mode.
        if (isUserInfoEdit) {
            explainText.visibility = View.GONE
            nextButton.visibility = View.GONE
            skipButton.visibility = View.GONE
            registerButton.visibility = View.VISIBLE
            backButton.visibility = View.VISIBLE
        } else {
            explainText.visibility = View.VISIBLE
            nextButton.visibility = View.VISIBLE
            skipButton.visibility = View.VISIBLE
            registerButton.visibility = View.GONE
            backButton.visibility = View.GONE
        }

        if(rootActivity.omiseViewModel.appConfig != null){
            val config = rootActivity.omiseViewModel.appConfig!!
            answerAdapter = AnswerListAdapter(config.questions)
        }

        userQuestionCreator = QuestionController(
            rootActivity,
            this,
            contentsView,
            answerAdapter
        )

        val placeholderColor = TextFieldStyles.getPlaceholderColorHex(rootActivity)
        val progressColor = TextFieldStyles.getActiveColorHex(rootActivity)
        // The checkbox colors are taken from the shared text field styles, so question controls
        // match the other inputs.
        val ckbColor = QuestionController.CheckBoxColors(
            placeholderColor, progressColor, "#FFFFFFFF"
        )
        userQuestionCreator.setColors(ckbColor)

        // Each time the controller reports onDone, the action button's enabled look is recomputed.
        userQuestionCreator.setCallback(object : QuestionController.QuestionCallback {
            override fun onDone() {
                updateButtonStates()
            }
        })

        // The views are created after the colors and callback are set, so the first render already
        // uses them.
        userQuestionCreator.createQuestionViews()

        // Sets the initial look of the action button from the current answers.
        updateButtonStates()
    }

    /**
     * Styles only the button of the current mode. All answered gives the shared active style and
     * makes it clickable, and otherwise it gets the non-active drawable, grey text and isClickable
     * false.
     */
    private fun updateButtonStates() {
        val allAnswered = isAnswered()
        if (allAnswered) {
            if (isUserInfoEdit) {
                TextFieldStyles.applyDeleteButtonStyle(rootActivity, registerButton)
                registerButton.isClickable = true
            } else {
                TextFieldStyles.applyDeleteButtonStyle(rootActivity, nextButton)
                nextButton.isClickable = true
            }
        } else {
            if (isUserInfoEdit) {
                registerButton.background = ContextCompat.getDrawable(
                        rootActivity, R.drawable.round_delete_button_nonactive)
                registerButton.setTextColor(Color.parseColor("#A2A2A2"))
                registerButton.isClickable = false
            } else {
                nextButton.background = ContextCompat.getDrawable(
                        rootActivity, R.drawable.round_delete_button_nonactive)
                nextButton.setTextColor(Color.parseColor("#A2A2A2"))
                nextButton.isClickable = false
            }
        }
    }

    /**
     * Hands the fetched answers to the controller, which fills in the question views. It is called
     * only after "get_answers" succeeds.
     */
    private fun applyViewModelData() {
        userQuestionCreator.applyAnswers(
            viewModel?.answers
        )
    }

    /**
     * 回答済みチェック。未回答あり⇒false
     */
    private fun isAnswered(): Boolean {
        return userQuestionCreator.isAllAnswered
    }

    private fun hideKeyboard() {
        // Returns without action if nothing has focus or the input method service cannot be
        // obtained.
        val view = activity?.currentFocus ?: return

        val imm = activity?.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager? ?: return

        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collection starts when the view lifecycle reaches CREATED and is cancelled when the view
        // is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel?.state?.collect { state ->
                    when (state) {
                        is UiState.Loading -> {
                            // Loading shows the dialog, and every success and error branch below
                            // hides it again.
                            rootActivity.setLoadingDialog(true)
                        }
                        is UiState.SuccessWithData -> {
                            // The success data is a string tag naming the finished operation. Any
                            // other tag only hides the loading dialog.
                            val msg = state.data as String
                            when(msg) {
                                "get_answers" -> {
                                    applyViewModelData()
                                    rootActivity.setLoadingDialog(false)
                                }
                                "update_answers" -> {
                                    rootActivity.setLoadingDialog(false)
                                    // アラートダイアログ表示
                                    CommonMethod.showCenteredAlert(
                                        rootActivity,
                                        "",
                                        getString(R.string.change_user_info_update_success_text),
                                        getString(R.string.dialog_button_ok)
                                    )
                                }
                                else -> {
                                    rootActivity.setLoadingDialog(false)
                                }
                            }
                        }
                        is UiState.Error -> {
                            rootActivity.setLoadingDialog(false)
                            // The error is either "403" or a message that is shown as it is in a
                            // centered alert.
                            val msg = state.error as String
                            when(msg) {
                                "403" -> {
                                    // タイトルのみ中央配置
                                    val title = SpannableString(getString(R.string.dialog_error_title))
                                    // Centers only the title by spanning its whole length with a
                                    // center alignment.
                                    title.setSpan(
                                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                        0, title.length, 0
                                    )
                                    // A 403 shows an authentication error whose OK pops this
                                    // screen off the back stack.
                                    val dialog = AlertDialog.Builder(rootActivity)
                                        .setTitle(title)
                                        .setMessage(getString(R.string.error_login_authentication))
                                        .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ ->
                                            rootActivity.supportFragmentManager.popBackStack()
                                        }
                                        .show()
                                    // Made non-cancelable after show, so the dialog can only be
                                    // left through the OK button and its back-stack pop.
                                    dialog.setCancelable(false)
                                }
                                else -> {
                                    CommonMethod.showCenteredAlert(
                                        rootActivity,
                                        getString(R.string.dialog_error_title),
                                        msg,
                                        getString(R.string.dialog_button_ok)
                                    )
                                }
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The argument key read in onCreate to choose between edit mode and registration mode.
         */
        private const val ARG_USER_INFO_EDIT = "USER_INFO_EDIT"
    }
}
