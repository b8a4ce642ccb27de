/*
 * Runs the screen where a signed-in user types a new email address twice and submits it. bind()
 * builds both InputFields in code, adds each to a layout container from the XML, and attaches text
 * watchers that clear error styling and switch the change button on or off. A click on the change
 * button validates both fields and, if they pass, calls EmailUpdateViewModel.updateEmail.
 * onViewCreated collects the view model's state to show or hide the loading dialog, move to the
 * authentication screen on Completed, and show an alert on Error. onResume creates a keyboard
 * detector and onPause releases it; while the detector exists, onHeightChanged resizes a spacer
 * under the content so the content is pushed above the keyboard.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Layout
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.AlignmentSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.components.InputField
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.omiseapp.viewmodel.EmailUpdateViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState

import app.storage.setOnDebouncedClick
import app.storage.EmailValidator
import app.storage.KeyboardVisibilityDetector

import kotlinx.coroutines.launch

//---------------------------------------------------------------------------
// class
//---------------------------------------------------------------------------
/**
 * メールアドレス変更入力画面 Fragment
 */
class EmailChangeFragment: AbstractCommonFragment(),
    KeyboardVisibilityDetector.KeyboardListener {

    //---------------------------------------------------------------------------
    // var
    //---------------------------------------------------------------------------
    private lateinit var rootActivity: RootActivityImpl

    // ViewModel
    private var viewModel : EmailUpdateViewModel? = null

    // View Object
    private lateinit var emailTitleText : TextView
    /**
     * Built in bind() rather than inflated. When Completed arrives, its current text is also sent
     * on as NEW_EMAIL.
     */
    private lateinit var emailText : InputField
    private lateinit var confirmEmailTitleText : TextView
    private lateinit var confirmEmailText : InputField
    /**
     * Parent of the keyboard spacer and the target of the ConstraintSet changes. It is also the
     * view that takes focus when the keyboard hides.
     */
    private var rootLayout: ConstraintLayout? = null      // レイアウト
    /**
     * updateChangeButton switches its style and isClickable. It starts inactive because bind()
     * calls updateChangeButton with both fields empty.
     */
    private lateinit var changeButton     : Button
    private lateinit var backButton       : Button

    /**
     * Created in bind() and kept GONE until setFieldError shows it. setFieldValid hides it again.
     */
    private lateinit var emailCheckTextView        : TextView          // メールアドレスエラーテキスト用
    private lateinit var confirmEmailCheckTextView : TextView          // 確認用メールアドレスエラーテキスト用

    // キーボード表示制御
    private var keyboardSpacer: LinearLayout? = null
    /**
     * Set only between onResume and onPause. onResume builds a new detector only while this is
     * null.
     */
    private var keyboardNotifier: KeyboardVisibilityDetector? = null

    //---------------------------------------------------------------------------
    // Lifecycle
    //---------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The `as` cast throws ClassCastException if the host activity is not a RootActivityImpl.
        // Every later use of rootActivity depends on this assignment.
        rootActivity = activity as RootActivityImpl

        // ViewModel の取得
        viewModel = ViewModelProvider(this, EmailUpdateViewModel.ViewModelFactory(rootActivity)).get(EmailUpdateViewModel::class.java)

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        val binding = inflater.inflate(R.layout.fragment_user_account_email_change, container, false)

        // ---------------------------------------------------------------------------
        // viewの定義
        // ---------------------------------------------------------------------------
        bind(binding)

        // bind() has already set every lateinit view field at this point, so onViewCreated and the
        // watchers can use them.
        return binding
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The spacer is removed from its parent when the view is destroyed, so a new view gets its
        // own; while the view exists it stays in rootLayout even at height 0.
        keyboardSpacer?.let { spacer ->
            (spacer.parent as ViewGroup).removeView(spacer)
            keyboardSpacer = null
        }
    }

    override fun onPause() {
        // The view model state is reset and the detector's listener is cleared, so this fragment
        // gets no keyboard callbacks while paused.
        super.onPause()
        // StateFlow リセット
        viewModel?.resetState()

        //KeyboardVisibilityDetector のリスナーをnullにする
        keyboardNotifier?.setListener(null)
        // Dropping the reference makes the null check in onResume create and start a new detector
        // on the next resume.
        keyboardNotifier = null
    }

    override fun onResume() {
        super.onResume()

        rootActivity.clearPendingFlag()

        // The header icons and navigation are set only when a home fragment exists; otherwise they
        // are left unchanged.
        if (rootActivity.homeFragment != null) {
            rootActivity.homeFragment?.apply {
                setLeftIconState(1)      // ショッピングバッグ
                setLeftClickListener(1)  // ショッピングバッグ
                setRightIconState( 4)         // ニュース
                setRightClickListener( 4)     // ニュース
            }

            rootActivity.setNavigationEnabled(true)
        }

        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }

        // KeyboardVisibilityDetectorの作成
        if (keyboardNotifier == null) {
            // The listener is attached before listening starts, so height and visibility changes
            // are reported to onHeightChanged and onVisibilityChanged.
            keyboardNotifier = KeyboardVisibilityDetector(rootActivity).also {
                it.setListener(this)   // 必ず this (KeyboardListener) を渡す
                it.listenForLayout()   // サイズ変化（＝表示・非表示）を監視開始
            }
        }
    }

    /**
     * View をバインドしたあとの処理
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // uiState監視してエラーの時、ローディングダイアログを閉じる
        viewLifecycleOwner.lifecycleScope.launch {
            // With CREATED as the state, collection goes on while the view is paused or stopped
            // and is cancelled only when the view is destroyed. The reset in onPause is therefore
            // also seen by this collector.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // If the view model or its state flow is null, nothing is collected and the screen
                // never reacts to submission results.
                viewModel?.let { vm ->
                    vm.state?.collect { uiState ->
                        when (uiState) {
                            is UiState.Loading -> {
                                // ローディングダイアログ表示
                                rootActivity.setLoadingDialog(true)
                            }

                            is UiState.Completed -> {
                                // ローディングダイアログ非表示
                                rootActivity.setLoadingDialog(false)

                                // The email is read from the field when Completed is collected,
                                // not taken from the value passed to updateEmail.
                                val args = Bundle().apply {
                                    putBoolean("FROM_EMAIL_CHANGE", true)
                                    putString("NEW_EMAIL", emailText.text.toString())
                                }

                                // 認証画面への遷移
                                callback.navigateTo(
                                    tag,
                                    "move_user_account_authentication",
                                    args 
                                )
                            }

                            is UiState.Error -> {
                                // ローディングダイアログ非表示
                                rootActivity.setLoadingDialog(false)

                                // The cast requires the error to be a String; any other type
                                // throws ClassCastException inside this coroutine.
                                val errorMessage = uiState.error as String
                                // Only the exact string "403" gets the titled authentication
                                // alert, whose OK button leaves the screen. Any other message is
                                // shown unchanged in a centered alert that has an empty title.
                                if (errorMessage == "403") {
                                    val alertTitle = getString(R.string.dialog_error_title)
                                    val alertMessage = getString(R.string.error_login_authentication)
                                    val displayTitle = SpannableString(alertTitle).apply {
                                        // The span covers the whole title, from 0 to its length,
                                        // so the title is centered.
                                        setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, length, 0) 
                                    }
                                    val alertDialog = AlertDialog.Builder(rootActivity)
                                        .setTitle(displayTitle)
                                        .setMessage(alertMessage)
                                        .setPositiveButton(getString(R.string.dialog_button_ok)) { di, i ->
                                            onErrorDialogOk(di, i) 
                                        }
                                        .show()
                                    // After this call the dialog cannot be dismissed with back or
                                    // an outside tap, so OK, and with it the back-stack pop, is
                                    // the only way out.
                                    alertDialog.setCancelable(false)
                                } else {
                                    CommonMethod.showCenteredAlert(rootActivity, "", errorMessage, getString(R.string.dialog_button_ok))
                                }
                            }

                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Both parameters are ignored. The handler pops the back stack the same way the back button
     * does.
     */
    private fun onErrorDialogOk(di: DialogInterface, i: Int) {
        rootActivity.supportFragmentManager.popBackStack()
    }

    //---------------------------------------------------------------------------
    // method
    //---------------------------------------------------------------------------

    /**
     * view情報にバインドする処理
     */
    private fun bind(binding: View) {

        // View定義
        rootLayout = binding.findViewById(R.id.email_change_constraintLayout)  // レイアウトの取得

        // ---------------------------------------------------------------------------
        // メールアドレス入力部
        // ---------------------------------------------------------------------------
        emailTitleText = binding.findViewById(R.id.email_input_title_textView)
        // The XML container holds the new-email input and, under it, the error text view added
        // below.
        var emailLayout = binding.findViewById<LinearLayout>(R.id.email_change_new_email_input_linearLayout)
        emailText = TextFieldStyles.createEmailField(rootActivity)
        emailLayout.addView(emailText, LayoutParamsFactory.create(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0f, 20f, 0f, 0f
        ))
        // TextWatcherの追加
        emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Any edit clears this field's error state: empty or filled style, black title, error
            // text hidden. An error from validateEmails therefore disappears on the next
            // keystroke.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setFieldValid(emailText, emailTitleText, emailCheckTextView)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // 入力変更時に変更ボタンの状態を更新
        emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // Runs after every change, so the change button follows the fill state of both fields.
            override fun afterTextChanged(p0: Editable?) {
                p0?.let { updateChangeButton() }
            }
        })
        // エラーテキスト表示用
        emailCheckTextView = TextView(context).apply {
            // Error labels are created in code at 15 dip, aligned to the start.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
        }
        emailLayout.addView(emailCheckTextView, LayoutParamsFactory.create(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0f, 5f, 0f, 0f
        ))
        // Hidden at first, so it takes no space until setFieldError makes it visible.
        emailCheckTextView.visibility = View.GONE

        // ---------------------------------------------------------------------------
        // 確認用メールアドレス入力部
        // ---------------------------------------------------------------------------
        confirmEmailTitleText = binding.findViewById(R.id.confirm_email_input_title_textView)
        var confirmEmailLayout = binding.findViewById<LinearLayout>(R.id.email_reset_email_input_linearLayout)
        confirmEmailText = TextFieldStyles.createEmailField(rootActivity)
        confirmEmailLayout.addView(confirmEmailText, LayoutParamsFactory.create(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0f, 20f, 0f, 0f
        ))
        // TextWatcherの追加
        confirmEmailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This clears only the confirmation field's error. A mismatch is reported on the
                // first field, so editing the confirmation field leaves that mismatch message
                // shown until the first field is edited or the check is run again.
                setFieldValid(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
        // 入力変更時に変更ボタンの状態を更新
        confirmEmailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable?) {
                p0?.let { updateChangeButton() }
            }
        })
        // エラーテキスト表示用
        confirmEmailCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
        }
        confirmEmailLayout.addView(confirmEmailCheckTextView, LayoutParamsFactory.create(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0f, 5f, 0f, 0f
        ))
        confirmEmailCheckTextView.visibility = View.GONE

        // 変更ボタン
        val setChangeButton = binding.findViewById<Button>(R.id.do_change_button)
        changeButton = setChangeButton
        // The click is debounced. updateEmail is called only when validateEmails returns true,
        // with the app id, the member id and the first field's text.
        setChangeButton.setOnDebouncedClick(activity) {
            if (validateEmails()) {
                // メールアドレス更新
                viewModel?.updateEmail(rootActivity.container_app_id, RootActivityImpl.memberInfo.getMemberId(), emailText.text.toString())
            }
        }
        // 戻るボタン
        val setBackButton = binding.findViewById<Button>(R.id.back_button)
        backButton = setBackButton
        // The back button pops this fragment off the activity back stack without submitting.
        setBackButton.setOnDebouncedClick(activity) {
            rootActivity.supportFragmentManager.popBackStack()
        }
        // 初期状態のスタイル設定
        updateChangeButton()
    }

    /**
     * 変更ボタンの状態を更新
     */
    private fun updateChangeButton() {
        // Only emptiness is checked here; format and match are checked on click. For example,
        // "a@b" with an empty confirmation gives a grey button that cannot be clicked.
        if(isEmailFilled() && isConfirmEmailFilled()) {
            // 通常ボタンに変更
            TextFieldStyles.applyDeleteButtonStyle(rootActivity, changeButton)
            changeButton.isClickable = true
        } else {
            // 入力未完了時はグレーアウトボタンに変更
            changeButton.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            changeButton.setTextColor(Color.parseColor("#A2A2A2"))
            changeButton.isClickable = false
        }
    }
    
    /**
     * メールアドレス入力済みかチェック
     */
    private fun isEmailFilled(): Boolean {
        // TextUtils.isEmpty is true for null or zero length, so a field holding only spaces counts
        // as filled.
        return !TextUtils.isEmpty(emailText.text)
    }
    
    /**
     * 確認用メールアドレス入力済みかチェック
     */
    private fun isConfirmEmailFilled(): Boolean {
        return !TextUtils.isEmpty(confirmEmailText.text)
    }

    /**
     * 入力項目のスタイル更新
     */
    private fun updateEditTextStyle(inputField: InputField) {
        // The choice between the empty and filled style depends only on whether there is text, not
        // on whether the text is valid.
        if (inputField.text.isNullOrEmpty()) {
            // 入力がない場合はプレースホルダーカラースタイル、入力ボックス通常
            inputField.applyEmptyStyle()
        } else {
            // 入力がある場合は入力色スタイル、入力ボックス通常
            inputField.applyFilledStyle()
        }
    }

    /**
     * メールアドレスの一致確認
     */
    private fun emailsMatch(): Boolean {
        return (emailText.text.toString() == confirmEmailText.text.toString())
    }

    /**
     * メールアドレス入力値のチェック
     */
    private fun validateEmails(): Boolean {
        // 메일주소 체크
        if (!EmailValidator.isValidEmail(emailText.text.toString())) {
            // Checks run in order and stop at the first failure. If both fields are invalid, only
            // the first field shows an error and the confirmation field keeps its current state.
            setFieldError(emailText, emailTitleText, emailCheckTextView, getString(R.string.error_validation_email))
            return false
        } else {
            setFieldValid(emailText, emailTitleText, emailCheckTextView)
        }
        // 確認用メールアドレスチェック
        if (!EmailValidator.isValidEmail(confirmEmailText.text.toString())) {
            setFieldError(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView, getString(R.string.error_validation_email))
            return false
        } else {
            setFieldValid(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView)
        }

        // 一致チェック
        if (emailsMatch()) {
            // The match check runs only after both formats pass. A mismatch marks the first field
            // and leaves the confirmation field valid.
            setFieldValid(emailText, emailTitleText, emailCheckTextView)
        } else {
            setFieldError(emailText, emailTitleText, emailCheckTextView, getString(R.string.error_validation_mismatch_email))
            return false
        }

        // Reached only when both addresses pass EmailValidator and are identical.
        return true
    }

    // ---------------------------------------------------------------------------
    // メール入力項目の設定
    // ---------------------------------------------------------------------------
    private fun setFieldValid(editText: InputField, title: TextView, checkView: TextView) {
        // Puts the field back in its normal style and hides its error text. It is used both by
        // validation and by the per-keystroke watchers.
        updateEditTextStyle(editText)
        title.setTextColor(resources.getColor(R.color.colorBlack, null))
        checkView.visibility = View.GONE
    }

    private fun setFieldError(editText: InputField, title: TextView, checkView: TextView, msg: String) {
        // The title and error text share the error color, and the InputField switches to its own
        // error state.
        title.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(checkView, msg, resources.getColor(R.color.colorEditTextErrorLine, null))
        editText.setErrorState()
    }

    // キーボードの高さが変わった時の処理
    // キーボードの高さ分のスペーサーを画面下部に置き、コンテンツを押し上げる
    override fun onHeightChanged(in_pixels: Int, orientation: Int) {
        "onNotifyKeyboardHeightChanged in pixels: $in_pixels"

        // Positive heights mean the keyboard is showing. For example, the first call with 800
        // creates an 800-pixel spacer, and a later call with 650 only changes its height to 650.
        if (in_pixels > 0) {
            // キーボードが上がってきたとき
            if (keyboardSpacer == null) {
                // 初回作成
                val spacer = LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        in_pixels
                    )
                    // ConstraintSet connects views by id, so the spacer needs an id before any
                    // constraints are set.
                    id = View.generateViewId()
                }
                // The spacer is added before clone() so that the cloned set contains it. If
                // rootLayout is null, the spacer is never attached.
                rootLayout?.addView(spacer)  // 最初にレイアウト追加
                // Cloning keeps the layout's existing constraints. The spacer is pinned to the
                // parent's bottom, and contents_linearLayout's bottom is tied to the spacer's top,
                // so the content sits above it.
                val set = ConstraintSet()
                set.clone(rootLayout)
                set.connect(
                    spacer.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
                set.connect(
                    R.id.contents_linearLayout,
                    ConstraintSet.BOTTOM,
                    spacer.id,
                    ConstraintSet.TOP
                )
                set.applyTo(rootLayout)
                keyboardSpacer = spacer
            } else {
                // 2回目以降：高さだけ更新
                val spacer = keyboardSpacer
                // Constraints set on the first call stay in place. Only the height changes, and
                // assigning layoutParams again makes the spacer lay itself out again.
                val lp = spacer!!.layoutParams
                lp.height = in_pixels
                keyboardSpacer!!.layoutParams = lp
            }
        } else {
            // キーボードが下がったとき
            keyboardSpacer?.let {
                val lp = it.layoutParams
                // With height 0 the spacer's top and the parent's bottom coincide, so the
                // content's bottom goes back to the bottom of the screen.
                lp.height = 0
                it.layoutParams = lp
            }
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (!visible) {
            // When the keyboard closes, focus is requested on the root layout to take it away from
            // the input fields.
            rootLayout?.requestFocus()
        }
    }

    // fragmentからエラーテキストを表示するメソッド(エラーテキストID、表示するテキスト、色)
    fun showErrorText(textView: TextView, errorText: String, color: Int) {
        // The label is made visible and then given its text and color; setFieldValid hides it
        // again.
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }

}
