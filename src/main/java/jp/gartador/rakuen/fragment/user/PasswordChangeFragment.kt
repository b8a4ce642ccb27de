/*
 * Shows a password change screen: it builds the input rows in code, checks the entered passwords
 * and sends the change through PasswordViewModel. The CHANGING_PASSWORD_REQUIREMENT argument, read
 * in onCreate, decides whether a current-password field is built or the stored email is shown in
 * its place. It also decides where the flow goes after success. Each text field has two watchers:
 * one clears its error display and one recomputes whether the register button is enabled. Results
 * come back through the ViewModel's UiState flow, collected in onViewCreated. A
 * KeyboardVisibilityDetector, attached in onResume and detached in onPause, resizes a spacer view
 * so the content stays above the soft keyboard.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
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
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.storage.AppSettings
import app.storage.EmailValidator
import app.storage.KeyboardVisibilityDetector
import app.storage.PreferenceStore
import app.storage.setOnDebouncedClick
import data.model.auth.LoginData
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.components.InputField
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.omiseapp.viewmodel.PasswordViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * パスワード変更画面
 */
class PasswordChangeFragment : AbstractCommonFragment(), KeyboardVisibilityDetector.KeyboardListener {

    /**
     * Assigned in onCreateView before bindViews runs, so bindViews, the click handlers and
     * onResume can use it; touching it before that throws.
     */
    private lateinit var rootActivity: RootActivityImpl

    /**
     * ルートレイアウト
     */
    private var rootLayout: ConstraintLayout? = null

    /**
     * キーボード表示制御用レイアウト
     */
    private var keyboardSpacer: LinearLayout? = null

    /**
     * キーボードイベント検出
     */
    private var keyboardVisibilityDetector: KeyboardVisibilityDetector? = null

    /**
     * コンテンツレイアウト
     */
    private var contentsLayout: LinearLayout? = null

    /**
     * 完了画面ボタン
     */
    private var completeButton: Button? = null

    /**
     * 現在のパスワード欄タイトル
     */
    private lateinit var currentPasswordTitleText: TextView
    /**
     * Created only in bindViews when changingPassword is false; with the flag true it stays
     * uninitialized, so every read of it and of currentPasswordCheckTextView sits behind a
     * changingPassword check.
     */
    private lateinit var currentPasswordText: InputField
    private lateinit var currentPasswordCheckTextView: TextView

    /**
     * 新パスワード欄タイトル
     */
    private lateinit var passwordTitleText: TextView
    /**
     * New password field, built in bindViews; its text is sent in every request branch of the
     * register click.
     */
    private lateinit var passwordText: InputField
    private lateinit var passwordCheckTextView: TextView
    /**
     * Confirmation field; it has no title of its own, so its error and valid states recolor
     * passwordTitleText.
     */
    private lateinit var confirmPasswordText: InputField
    private lateinit var confirmPasswordCheckTextView: TextView

    /**
     * 更新ボタン
     */
    private lateinit var registerButton: Button
    /**
     * 戻るボタン
     */
    private lateinit var backButton: Button

    /**
     * パスワードViewModel
     */
    private var viewModel: PasswordViewModel? = null
    /**
     * 現在のパスワード
     */
    private var oldPassword:String = ""

    /**
     * ログイン情報(ユーザーID判断用)
     */
    private var loginData: LoginData? = null

    /**
     * ログイン直後にパスワード変更が要求されたかの状態を保持
     */
    private var changingPassword: Boolean = false

    /**
     * Picks the field style from its content; a null text counts as empty, the same as "".
     */
    private fun updateHint(input: InputField) {
        if (input.getText().isNullOrEmpty()) {
            input.applyEmptyStyle()
        } else {
            input.applyFilledStyle()
        }
    }

    /**
     * パスワードが入力されているかのチェック
     * @return パスワードが入力されていればtrue
     */
    private fun isPasswordFilled(): Boolean {
        // Uses isNullOrBlank, so a whitespace-only entry such as "   " counts as not filled and
        // keeps the register button disabled.
        return !passwordText.getText().isNullOrBlank()
    }

    /**
     * 現在のパスワードが正しいかのチェック
     * @return 現在のパスワードが正しければtrue
     */
    private fun isCurrentPasswordMatch(): Boolean {
        // Compares against the password the ViewModel has stored; if viewModel is null the right
        // side is null, and any entered text then fails to match.
        return currentPasswordText.getText().toString() == viewModel?.getSavedPassword()
    }

    /**
     * 新しいパスワードと確認用パスワードが一致しているかのチェック
     * @return 一致していればtrue
     */
    private fun isNewPasswordMatch(): Boolean {
        // Exact, case-sensitive comparison: "Abcdefgh" and "abcdefgh" do not match.
        return passwordText.getText().toString() == confirmPasswordText.getText().toString()
    }

    /**
     * パスワード入力の各種バリデーション（エラー表示）
     * @return パスワードが正当なぱすわーどであればtrue
     */
    private fun validatePasswords():Boolean{
        // Checks run in a fixed order and stop at the first failure, so at most one row shows an
        // error per click. The current-password steps are skipped entirely when changingPassword
        // is true because that field was never created.
        if (!changingPassword) {
            // Length rule with bounds 8 and 20, the same bounds used for the new and confirmation
            // fields below.
            if (!EmailValidator.isLengthInRange(
                    currentPasswordText.getText().toString(),
                    8,
                    20
                )
            ) {
                setErrorState(
                    currentPasswordText,
                    currentPasswordTitleText,
                    currentPasswordCheckTextView,
                    getString(R.string.error_validation_password)
                )
                return false
            } else {
                setValidState(
                    currentPasswordText,
                    currentPasswordTitleText,
                    currentPasswordCheckTextView
                )
            }
        }

        // Reached only when the current password passed or was skipped; a failure here leaves the
        // later rows in whatever state their watchers last gave them.
        if (!EmailValidator.isLengthInRange(passwordText.getText().toString(), 8, 20)) {
            setErrorState(
                passwordText,
                passwordTitleText,
                passwordCheckTextView,
                getString(R.string.error_validation_password)
            )
            return false
        } else {
            setValidState(passwordText, passwordTitleText, passwordCheckTextView)
        }

        // The error title color goes on passwordTitleText because both new-password rows share
        // that one title.
        if (!EmailValidator.isLengthInRange(confirmPasswordText.getText().toString(), 8, 20)) {
            setErrorState(
                confirmPasswordText,
                passwordTitleText,
                confirmPasswordCheckTextView,
                getString(R.string.error_validation_password)
            )
            return false
        } else {
            setValidState(confirmPasswordText, passwordTitleText, confirmPasswordCheckTextView)
        }

        // The saved-password match runs only after all three length checks, so a too-short current
        // password reports the length message rather than the mismatch message.
        if (!changingPassword) {
            if (!isCurrentPasswordMatch()) {
                setErrorState(
                    currentPasswordText,
                    currentPasswordTitleText,
                    currentPasswordCheckTextView,
                    getString(R.string.error_validation_mismatch_password)
                )
                return false
            } else {
                setValidState(
                    currentPasswordText,
                    currentPasswordTitleText,
                    currentPasswordCheckTextView
                )
            }
        }

        // A mismatch is shown under the new password field, not the confirmation field. For
        // example, "abcdefgh" and "abcdefgi" both pass the length checks, then this step marks
        // passwordText and returns false.
        if (!isNewPasswordMatch()) {
            setErrorState(
                passwordText,
                passwordTitleText,
                passwordCheckTextView,
                getString(R.string.error_validation_mismatch_password)
            )
            return false
        } else {
            setValidState(passwordText, passwordTitleText, passwordCheckTextView)
        }

        // Only reached when every check passed; the register click then sends the request.
        return true // すべてのチェックをパスした場合
    }

    /**
     * Provide userId param via RootActivityImpl's leftPanel
     */
    private fun getUserId(): String {
        // The member id held by RootActivityImpl.memberInfo wins. Only when it is empty does the
        // id stored in AppSettings for this appId get used.
        val leftPanel = RootActivityImpl.memberInfo
        var userId = leftPanel.memberId
        if (userId.isEmpty()) {
            val storage = AppSettings.getInstance(context)
            userId = storage.getUserId(rootActivity.appId)
        }
        return userId
    }

    /**
     * Must run after onCreate has set changingPassword and after rootActivity is assigned, because
     * the flag picks which rows are built and rootActivity is the context for the created fields.
     */
    private fun bindViews(view: View) {
        rootLayout = view.findViewById(R.id.password_change_constraintLayout)
        contentsLayout = view.findViewById(R.id.contents_linearLayout)

        // 現在のパスワード欄
        currentPasswordTitleText = view.findViewById(R.id.current_email_or_password_input_title_textView)
        val currentPasswordEditlatyout = view.findViewById<LinearLayout>(R.id.current_email_or_password_input_linearLayout)

        // Password-required flow: the current-password slot shows the stored email as plain text
        // instead of an input, and its title is switched to the email text.
        if (changingPassword) {
            // titleも変更
            currentPasswordTitleText.setText(R.string.password_reset_email_text)
            val resetEmailTextView =
                TextView(rootActivity).apply {
                    val info = PreferenceStore.getInstance(rootActivity)
                    // Read from PreferenceStore under the "email" key; whatever is stored there is
                    // displayed unchanged.
                    text = info.get("email")
                    setTextColor(this@PasswordChangeFragment.resources.getColor(R.color.colorBlack, null)) // 色名を指定
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
                }
            currentPasswordEditlatyout.addView(resetEmailTextView,
                LayoutParamsFactory.create(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 10.0f, 20.0f, 0.0f, 0.0f))
        } else {
            // Normal flow: builds the current-password input, its two watchers and its hidden
            // error label.
            currentPasswordText = TextFieldStyles.createPasswordField(rootActivity)
            currentPasswordText.setHint(getString(R.string.password_reset_current_password_place_holder_text))
            currentPasswordEditlatyout.addView(currentPasswordText,
                LayoutParamsFactory.create(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0.0f, 20.0f, 0.0f, 0.0f))
            // Any edit returns the row to its valid look, so an error from the last register click
            // disappears as soon as the user types.
            currentPasswordText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    setValidState(
                        currentPasswordText,
                        currentPasswordTitleText,
                        currentPasswordCheckTextView
                    )
                }
            })
            // Recomputes the register button after each edit; afterTextChanged fires with the
            // field's Editable, so the null check only skips a null argument.
            currentPasswordText.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    if(s != null) {
                        updateRegisterButton()
                    }
                }
            })

            // Error label starts hidden and is only shown by setErrorState through showError.
            currentPasswordCheckTextView = TextView(context)
            with(currentPasswordCheckTextView) {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f) // Use DIP for text size
                gravity = Gravity.START
            }
            currentPasswordEditlatyout.addView(currentPasswordCheckTextView,
                LayoutParamsFactory.create(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0.0f, 5.0f, 0.0f, 0.0f))
            currentPasswordCheckTextView.visibility = View.GONE
        }

        // 新しいパスワード欄
        passwordTitleText = view.findViewById(R.id.new_password_input_title_textView)
        val passwordAreaLayout = view.findViewById<LinearLayout>(R.id.password_change_new_email_input_linearLayout)

        // Built the same way as the current-password field, with the new-password hint.
        passwordText = TextFieldStyles.createPasswordField(rootActivity)
        passwordText.setHint(getString(R.string.password_reset_new_password_place_holder_text))
        passwordAreaLayout.addView(passwordText,LayoutParamsFactory.create(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0.0f, 20.0f, 0.0f, 0.0f))

        // Clears this row's error display on any edit, matching the current-password watcher.
        passwordText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setValidState(passwordText, passwordTitleText, passwordCheckTextView)
            }
        })
        // Keeps the register button state in step with this field.
        passwordText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if(s != null) {
                    updateRegisterButton()
                }
            }
        })

        // Hidden error label for the new password, used for both length and mismatch messages.
        passwordCheckTextView = TextView(context)
        with(passwordCheckTextView) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
            gravity = Gravity.START
        }
        passwordAreaLayout.addView(passwordCheckTextView,
            LayoutParamsFactory.create(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0.0f, 5.0f, 0.0f, 0.0f))
        passwordCheckTextView.visibility = View.GONE

        // 新しいパスワード（確認）欄
        confirmPasswordText = TextFieldStyles.createPasswordField(rootActivity)
        // Confirmation input is added to the same container as the new password, directly below
        // its error label.
        confirmPasswordText.setHint(getString(R.string.password_change_new_password_place_holder_text))
        passwordAreaLayout.addView(confirmPasswordText,LayoutParamsFactory.create(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0.0f, 20.0f, 0.0f, 0.0f))
        // Edits restore the confirmation row, using the shared new-password title.
        confirmPasswordText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                setValidState(confirmPasswordText, passwordTitleText, confirmPasswordCheckTextView)
            }
        })
        // Keeps the register button state in step with the confirmation field.
        confirmPasswordText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if(s != null) {
                    updateRegisterButton()
                }
            }
        })

        // バリデーションの表示
        confirmPasswordCheckTextView = TextView(context)
        with(confirmPasswordCheckTextView) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f) // Use DIP for text size
            gravity = Gravity.START
        }
        passwordAreaLayout.addView(confirmPasswordCheckTextView,
            LayoutParamsFactory.create(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0.0f, 5.0f, 0.0f, 0.0f))
        confirmPasswordCheckTextView.visibility = View.GONE

        // ボタン
        registerButton = view.findViewById(R.id.do_register_button)
        // Debounced click: nothing is sent unless validatePasswords passes. The request type is
        // then chosen by loginData.statusCode: 110, 120, or anything else, including a null
        // loginData.
        registerButton.setOnDebouncedClick(activity) {
            if (validatePasswords()) {
                val login = loginData
                // Status 110 branch: user id and access token come from loginData, and
                // old_password comes from the OLD_PASSWORD argument, not from an input field.
                if (login != null && login.statusCode == 110) {
                    // Password change with token (code 110)
                    val params = JSONObject().apply {
                        put("new_password", passwordText.getText().toString())
                        put("old_password", oldPassword)
                    }
                    viewModel?.updatePasswordWithToken(
                        appId = rootActivity.appId,
                        userId = login.userId,
                        accessToken = login.accessToken,
                        password = passwordText.getText().toString(),
                        parameterJson = params.toString()
                    )
                } else if (login != null && login.statusCode == 120) {
                    // Password change with temporary onetimeToken (code 120)
                    val params = JSONObject().apply {
                        put("password", passwordText.getText().toString())
                        put("app_id", rootActivity.appId)
                        put("onetime_token", login.onetimeToken)
                    }
                    // Uses updatePassword rather than updatePasswordWithToken, so no access token
                    // is passed in this branch.
                    viewModel?.updatePassword(
                        appId = rootActivity.appId,
                        userId = getUserId(),
                        password = passwordText.getText().toString(),
                        parameterJson = params.toString()
                    )
                } else {
                    // Existing flow fallback: change password using old credentials
                    val params = JSONObject().apply {
                        put("new_password", passwordText.getText().toString())
                        put("old_password", currentPasswordText.getText().toString())
                    }
                    viewModel?.updatePasswordWithToken(
                        appId = rootActivity.appId,
                        userId = (getUserId()),
                        accessToken = (AppSettings.getInstance(context).getAccessToken(rootActivity.appId)),
                        password = (passwordText.getText().toString()),
                        parameterJson = params.toString()
                    )
                }
            }
        }

        // 戻るボタン
        backButton = view.findViewById(R.id.back_button)
        // Pops the back stack to leave the screen; debounced like the register button.
        backButton.setOnDebouncedClick(activity) {
            rootActivity.supportFragmentManager.popBackStack()
        }

        // Sets the initial state; all fields start empty, so the button starts in its disabled
        // style.
        updateRegisterButton()
    }

    /**
     * 完了画面を表示
     */
    private fun showCompleteView() {
        // Replaces the form inside contentsLayout with the completion layout. Because inflate is
        // given contentsLayout as root, the result is attached to it and the returned view is
        // contentsLayout itself, which the findViewById calls then search.
        contentsLayout?.let { contentsLayout ->
            rootActivity.homeFragment.setLeftIconState(3)
            rootActivity.homeFragment.setLeftClickListener(3)
            // コンテンツレイアウト初期化
            contentsLayout.removeAllViews()
            // 完了画面に切り替える
            val completeView = layoutInflater.inflate(
                R.layout.fragment_user_account_inflate_complete,
                contentsLayout
            )
            // 完了画面部品セット
            val explainTextView = completeView.findViewById<TextView>(R.id.complete_explain_textView)
            explainTextView.text = getString(R.string.register_complete_title)
            val infoTextView = completeView.findViewById<TextView>(R.id.complete_info_textView)
            infoTextView.text = getString(R.string.password_change_complete_text)
            // ＯＫボタン
            completeButton = completeView.findViewById(R.id.do_action_button)
            // The OK button reuses the active register-button style and leads to the login screen.
            completeButton?.let { button ->
                TextFieldStyles.applyDeleteButtonStyle(rootActivity, button)
                // タッチ
                button.setOnClickListener { view -> navigateToLogin(view) }
            }
        }
    }

    /**
     * The view argument is not used; the bundle passes NAVIGATION_LEFT_ACTION_TYPE to the login
     * destination through callback.navigateTo.
     */
    private fun navigateToLogin(view:View) {
        // ログイン画面へ遷移
        val bundle = Bundle()
        bundle.putInt("NAVIGATION_LEFT_ACTION_TYPE", 6)
        callback.navigateTo(tag, "move_user_account_login", bundle)
    }

    /**
     * Restores a row: the field style follows its text through updateHint, the title goes back to
     * black and the error label is hidden.
     */
    private fun setValidState(input: InputField, titleTextView: TextView, checkTextView: TextView) {
        updateHint(input)
        titleTextView.setTextColor(getResources().getColor(R.color.colorBlack, null))
        checkTextView.visibility = View.GONE
    }

    /**
     * Marks a row: the title and error text both use colorEditTextErrorLine, the label is made
     * visible, and the field switches to its error style.
     */
    private fun setErrorState(
        input: InputField,
        titleTextView: TextView,
        checkTextView: TextView,
        errorMessage: String
    ) {
        titleTextView.setTextColor(getResources().getColor(R.color.colorEditTextErrorLine, null))
        showError(checkTextView, errorMessage, getResources().getColor(R.color.colorEditTextErrorLine, null))
        input.setErrorState()
    }

    /**
     * In the password-required flow there is no current-password field, so this returns true and
     * the button depends only on the two new fields.
     */
    private fun isCurrentPasswordFilled():Boolean{
        return if(changingPassword) {
            true
        } else {
            !currentPasswordText.getText().isNullOrBlank()
        }
    }

    /**
     * TextUtils.isEmpty, unlike isPasswordFilled, treats "   " as filled, so a blank confirmation
     * can enable the button and is then caught by the length check.
     */
    private fun isConfirmPasswordFilled():Boolean {
        return !TextUtils.isEmpty(confirmPasswordText.getText())
    }

    /**
     * Makes the label visible, then sets its text and color; the order does not matter here.
     */
    fun showError(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE // Make the error TextView visible
        textView.text = errorText // Set the error message
        textView.setTextColor(color) // Set the color of the error text
    }

    /**
     * All three filled checks must hold; the infix and evaluates every operand, which is fine
     * because isCurrentPasswordFilled guards the missing field itself.
     */
    private fun updateRegisterButton() {
        // ここで、バリデーションロジックを適用
        val isButtonEnabled = isCurrentPasswordFilled() and isPasswordFilled() and isConfirmPasswordFilled()
        // 登録ボタンの有効/無効を設定
        if (isButtonEnabled) {
            TextFieldStyles.applyDeleteButtonStyle(rootActivity,registerButton)
            // The enabled look comes from the shared TextFieldStyles style, and clickability is
            // switched together with the look.
            registerButton.isClickable = true
        } else {
            // Disabled look: an inactive drawable and a fixed grey text color; isClickable false
            // blocks the debounced click.
            registerButton.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            registerButton.setTextColor(Color.parseColor("#A2A2A2"))
            registerButton.isClickable = false
        }
    }

    /**
     * Reads the arguments once. A missing CHANGING_PASSWORD_REQUIREMENT means false, a missing
     * LOGIN_DATA gives a fresh LoginData, and a missing OLD_PASSWORD leaves an empty string.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        // 画面から直接遷移の場合は、ログイン要求状態なし
        changingPassword =
            if (bundle != null && bundle.containsKey("CHANGING_PASSWORD_REQUIREMENT")) {
                bundle.getBoolean("CHANGING_PASSWORD_REQUIREMENT", false)
            } else {
                false
            }
        // ログイン情報
        loginData = if (bundle != null && bundle.containsKey("LOGIN_DATA")) {
            // The untyped getParcelable is deprecated on newer Android levels; the warning is
            // suppressed so one call covers all levels.
            @Suppress("DEPRECATION")
            bundle.getParcelable<LoginData?>("LOGIN_DATA")
        } else {
            LoginData()
        }
        // 現在のパスワードを取得
        oldPassword = ""
        // oldPassword is only sent in the status 110 request branch.
        if (bundle != null && bundle.containsKey("OLD_PASSWORD")) {
            oldPassword = bundle.getString("OLD_PASSWORD", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Throws ClassCastException if the hosting activity is not a RootActivityImpl.
        rootActivity = activity as RootActivityImpl
        val factory = PasswordViewModel.ViewModelFactory(rootActivity)
        // The ViewModel is scoped to this fragment, so its state flow outlives a rebuilt view but
        // not the fragment.
        viewModel = ViewModelProvider(this, factory)[PasswordViewModel::class.java]
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_user_account_password_change,container,false)
        // Clears any stale spacer reference so the first keyboard height event for this view
        // creates and constrains a fresh spacer.
        keyboardSpacer = null
        bindViews(view)

        return view
    }

    /**
     * Detaches the spacer from whatever parent it was added to; the cast assumes it is still
     * attached to a ViewGroup.
     */
    override fun onDestroy() {
        super.onDestroy()
        // キーボードとの対応
        keyboardSpacer?.let { it ->
            val parentView = it.parent as ViewGroup
            parentView.removeView(keyboardSpacer)
            keyboardSpacer = null
        }
    }

    /**
     * Resets the ViewModel and drops the detector while paused; onResume creates a new one because
     * the field is null again.
     */
    override fun onPause() {
        super.onPause()

        // ViewModel の状態をリセット
        viewModel?.reset()

        // キーボード表示の監視を解除
        keyboardVisibilityDetector?.setListener(null)
        keyboardVisibilityDetector = null
    }

    /**
     * Clears the activity's pending flag, sets the header icons and click actions for this screen,
     * and hides the content fragment before keyboard tracking resumes.
     */
    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()
        // ヘッダーフッターの状態更新
        if (rootActivity.homeFragment != null) {
            rootActivity.homeFragment.setLeftIconState(1)
            rootActivity.homeFragment.setLeftClickListener(1)
            rootActivity.homeFragment.setRightIconState(4)
            rootActivity.homeFragment.setRightClickListener(4)
            rootActivity.setNavigationVisible(true)
        }

        // navigation
        rootActivity.contentFragment?.let {
            rootActivity.setContentFragmentVisible(false)
        }

        // キーボード表示の監視を有効化
        if (keyboardVisibilityDetector == null) {
            // listenForLayout starts the detector, which then calls back into onVisibilityChanged
            // and onHeightChanged.
            keyboardVisibilityDetector = KeyboardVisibilityDetector(rootActivity).apply {
                setListener(this@PasswordChangeFragment)
                listenForLayout()
            }
        }
    }

    /**
     * Collects UiState while the view lifecycle is at least CREATED; repeatOnLifecycle restarts
     * collection if the view lifecycle drops below that state and returns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // UiState で処理
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel?.state?.collect { state ->
                    when (state) {
                        is UiState.Loading -> rootActivity.setLoadingDialog(true)
                        is UiState.Completed -> {
                            rootActivity.setLoadingDialog(false)
                            // The password-required flow goes to a separate completion
                            // destination; the normal flow swaps this screen's content in place
                            // with showCompleteView.
                            if (changingPassword) {
                                // ログイン直後のパスワード変更の場合は完了画面へ遷移
                                val args = Bundle().apply {
                                    // 左パネルの開閉状態を渡す
                                    putBoolean("LEFT_NAVI_HIDE", !rootActivity.isLeftNaviVisible)
                                    // LEFT_NAVI_HIDE and BACK_SETTINGS always carry opposite
                                    // values derived from the same isLeftNaviVisible flag.
                                    putBoolean("BACK_SETTINGS", rootActivity.isLeftNaviVisible)
                                    putInt("COMPLETE_TYPE", 1)
                                }
                                callback.navigateTo(
                                    tag,
                                    "move_user_account_change_complete",
                                    args
                                )
                            } else {
                                // それ以外は画面内で完了表示
                                showCompleteView()
                            }
                        }
                        is UiState.Error -> {
                            rootActivity.setLoadingDialog(false)
                            // The error payload is cast to String; a non-String payload throws
                            // ClassCastException here.
                            val errorMsg = state.error as String

                            val errorCode = errorMsg
                            // Only the exact string "403" gets the authentication dialog, whose OK
                            // button pops this screen off the back stack.
                            if (errorCode == "403") {
                                val title = getString(R.string.dialog_error_title)
                                val spannableTitle = SpannableString(title).apply {
                                    setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, length, 0)
                                }
                                val alertDialog = AlertDialog.Builder(rootActivity)
                                    .setTitle(spannableTitle)
                                    .setMessage(getString(R.string.error_login_authentication))
                                    .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ ->
                                        rootActivity.supportFragmentManager.popBackStack()
                                    }
                                    .show()
                                // setCancelable is applied after show and still takes effect, so
                                // back or outside taps cannot dismiss the dialog without OK.
                                alertDialog.setCancelable(false)
                            } else {
                                // Every other error shows its message text as-is in a centered
                                // alert with an empty title.
                                CommonMethod.showCenteredAlert(rootActivity, "", errorMsg,
                                    getString(R.string.dialog_button_ok))
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    //region KeyboardVisibilityDetector.KeyboardListener
    /**
     * キーボードの表示状態が変更されたときに呼び出されます。
     *
     *
     * @param isVisible は ソフトキーボードが表示されている場合はtrue、非表示の場合はfalseです。
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        // When the keyboard hides, focus moves to the root layout so no input field keeps focus.
        if (!isVisible) {
            // ルートレイアウトにフォーカスを移動
            rootLayout?.requestFocus()
        }
    }

    override fun onHeightChanged(height: Int,orientation: Int) {
        val message = ("onNotifyKeyboardHeightChanged in pixels: " + height)

        // A positive height creates the spacer on the first call and only resizes it on later
        // calls; zero or less collapses an existing spacer.
        if (height > 0) {
            // keyboard probably just became visible
            if (keyboardSpacer == null) {
                val spacerParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )
                keyboardSpacer = LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL
                    layoutParams = spacerParams
                    id = View.generateViewId()
                }

                rootLayout?.addView(keyboardSpacer)
                // Clones the existing constraints so they are kept, then pins the spacer to the
                // parent bottom and the content bottom to the spacer top. For example, a height of
                // 800 px yields an 800 px spacer with the content ending just above it.
                val set = ConstraintSet()
                set.clone(rootLayout)
                // push spacer to bottom
                set.connect(keyboardSpacer!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.connect(R.id.contents_linearLayout, ConstraintSet.BOTTOM, keyboardSpacer!!.id, ConstraintSet.TOP)
                set.applyTo(rootLayout)
            } else {
                // The spacer already exists and is constrained, so only its height is updated.
                val spacerParams = keyboardSpacer!!.layoutParams
                spacerParams.height = height // キーボードの高さに合わせる
                keyboardSpacer!!.layoutParams = spacerParams
            }
        } else {
            // スペーサーの高さ変更
            if (keyboardSpacer != null) {
                // The spacer is kept and set to zero height, so its constraints stay in place and
                // the content bottom returns to the parent bottom.
                val spacerParams = keyboardSpacer!!.layoutParams
                spacerParams.height = 0 // キーボードがなければ高さをゼロにする
                keyboardSpacer!!.layoutParams = spacerParams
            }
        }
    }
    //endregion

}
