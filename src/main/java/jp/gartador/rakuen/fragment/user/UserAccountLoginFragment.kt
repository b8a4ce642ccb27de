/*
 * Builds the login screen and sends a validated email and password to LoginViewModel, then reacts
 * to the view model's state flow. onCreateView creates the view model and calls bindViews, which
 * adds the email and password InputFields to the inflated layout and wires their watchers and
 * buttons. Both fields must be non-empty before the login button is clickable, and a click must
 * also pass validateLoginForm before login is called. Loading, success status codes and error
 * strings from the flow become a loading dialog, navigation or an alert. The keyboard detector is
 * registered in onResume and dropped in onPause, and its height callbacks grow or collapse a
 * spacer view at the bottom of the login container.
 */
package jp.gartador.rakuen.fragment.user

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.launch

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.components.InputField
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.network.accessor.PalletImageLoader
import data.model.auth.LoginData
import jp.gartador.rakuen.omiseapp.viewmodel.LoginViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState

import app.storage.EmailValidator
import app.storage.KeyboardVisibilityDetector
import app.storage.setOnDebouncedClick

/**
 * ログイン画面Fragment
 * ログイン処理のUI制御とユーザーアクションの処理
 */
class UserAccountLoginFragment : AbstractCommonFragment(),
    KeyboardVisibilityDetector.KeyboardListener, PalletImageLoader.ImageCallback {

    /**
     * When true, updateRegisterVisibility hides the first-time text and register button. It is
     * read once from arguments in onCreate and is false when absent.
     */
    private var registrationTop: Boolean = false
    /**
     * Passed unchanged to the home fragment's left click listener in onResume. It defaults to 1
     * when the argument is missing.
     */
    private var navigationLeftActionType: Int = 1

    // InputField
    private lateinit var emailText: InputField
    private lateinit var passwordText: InputField

    // Views
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var titleTextView: TextView
    private lateinit var titleImageView: ImageView
    private lateinit var emailCheckTextView: TextView
    private lateinit var passwordCheckTextView: TextView
    private lateinit var emailTitleText: TextView
    private lateinit var passwordTitleText: TextView
    private lateinit var forgotPasswordLinkText: TextView
    private lateinit var loginButton: Button
    private lateinit var firstTimeUserText: TextView
    private lateinit var registerButton: Button

    /**
     * Created in onCreateView and scoped to this fragment. The flow collector in onViewCreated
     * stops quietly if it is still null.
     */
    private var loginViewModel: LoginViewModel? = null

    /**
     * Parent that receives the keyboard spacer, and the container that gets focus when the
     * keyboard hides.
     */
    private var loginContainer: LinearLayout? = null
    /**
     * Empty view whose height follows the keyboard height. It is recreated when it is not attached
     * to the current loginContainer.
     */
    private var keyboardSpacer: LinearLayout? = null
    /**
     * Non-null only between onResume and onPause, so at most one detector is listening at a time.
     */
    private var keyboardObserver: KeyboardVisibilityDetector? = null

    /**
     * arguments からパラメータを取得
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // A missing arguments bundle or missing key gives false.
        registrationTop = if (args != null && args.containsKey("IS_REGISTRATION_TOP")) {
            args.getBoolean("IS_REGISTRATION_TOP", false)
        } else {
            false
        }
        // A missing arguments bundle or missing key gives 1.
        navigationLeftActionType = if (args != null && args.containsKey("NAVIGATION_LEFT_ACTION_TYPE")) {
            args.getInt("NAVIGATION_LEFT_ACTION_TYPE", 1)
        } else {
            1
        }
    }

    /**
     * UIコンポーネントの初期化と設定
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        tag = "UserAccountLoginFragment"
        // The host activity must be a RootActivityImpl; any other activity makes this cast throw
        // ClassCastException.
        rootActivity = activity as RootActivityImpl
        val factory = LoginViewModel.ViewModelFactory(rootActivity)
        // Because the owner is this fragment, the same LoginViewModel instance is returned for
        // each view recreation while the fragment lives.
        loginViewModel = ViewModelProvider(this, factory)[LoginViewModel::class.java]
        val rootView = inflater.inflate(R.layout.fragment_user_account_login, container, false)

        // Must run after rootActivity is set, since bindViews builds the input fields and title
        // image from it.
        bindViews(rootView)

        return rootView
    }

    /**
     * A positive height means the keyboard is shown, and zero or less means it is hidden. The
     * spacer is sized to match so the container gains that much empty space at its bottom.
     */
    override fun onHeightChanged(height: Int, orientation: Int) {
        "onNotifyKeyboardHeightChanged in pixels: $height"
        if (height > 0) {

            // current keyboard spacer does not exist in this container so is created, height is set etc
            if (keyboardSpacer == null || keyboardSpacer?.parent !== loginContainer) {


                // make a new view to hold the keyboard height
                val params = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )
                val view = LinearLayout(rootActivity)
                view.orientation = LinearLayout.VERTICAL
                view.layoutParams = params

                loginContainer?.addView(view)
                keyboardSpacer = view
            } else {
                // soft keyboard has been resized, so adjust the spacer to the new height
                val layoutParams = keyboardSpacer!!.layoutParams
                layoutParams.height = height
                keyboardSpacer!!.layoutParams = layoutParams
            }
        } else {
            // keyboard has been dismissed but there is still a spacer there so collapse it
            if (keyboardSpacer != null) {
                val layoutParams = keyboardSpacer!!.layoutParams
                layoutParams.height = 0
                keyboardSpacer!!.layoutParams = layoutParams
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The spacer is detached from whatever parent holds it and the reference is cleared,
        // whether or not it was attached.
        keyboardSpacer?.let { spacer ->
            if (spacer.parent == null) {
                keyboardSpacer = null
            } else {
                val parent = spacer.parent as ViewGroup
                parent.removeView(spacer)
                keyboardSpacer = null
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Resets the view model state on each pause. The detector's listener is cleared before the
        // reference is dropped, so no height or visibility callbacks reach this fragment while
        // paused.
        loginViewModel?.resetState()
        keyboardObserver?.setListener(null)
        keyboardObserver = null
    }

    /**
     * 画面表示時の初期設定
     */
    override fun onResume() {
        super.onResume()
        // The home header gets fixed left and right icon states, and its left action comes from
        // arguments. If both the home and content fragments exist, content visibility is set true
        // and then false, so it ends hidden.
        rootActivity.clearPendingFlag()
        rootActivity.homeFragment?.let { home ->
            home.setLeftIconState(1)
            home.setLeftClickListener(navigationLeftActionType)
            home.setRightIconState(4)
            home.setRightClickListener(4)
            rootActivity.setContentFragmentVisible(true)
        }
        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }
        // Guards against a second detector. onPause nulls the field, so each resume builds and
        // starts a fresh one.
        if (keyboardObserver == null) {
            keyboardObserver = KeyboardVisibilityDetector(rootActivity).apply {
                setListener(this@UserAccountLoginFragment)
                listenForLayout()
            }
        }
    }

    /**
     * Fragment の ViewCreated イベント
     * 状態Flowの監視登録を行う
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collection runs in the view lifecycle scope. repeatOnLifecycle(CREATED) keeps it active
        // while paused and cancels it when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // A missing view model or a null state flow ends this block without collecting.
                val viewModel = loginViewModel ?: return@repeatOnLifecycle
                val states = viewModel.state ?: return@repeatOnLifecycle
                states.collect { state ->
                    when (state) {
                        is UiState.Loading -> {
                            rootActivity.setLoadingDialog(true)
                        }
                        is UiState.SuccessWithData -> {
                            // The success payload must be LoginData; any other type throws here.
                            val loginData = state.data as LoginData
                            // Status 100 navigates to "user_login". Status 110 or 120 opens the
                            // password-change screen with the LoginData, and only 110 also passes
                            // the currently typed password as OLD_PASSWORD. Any other status
                            // navigates nowhere and only dismisses the loading dialog.
                            if (loginData.statusCode == 100) {
                                // 認証成功
                                callback.navigateTo(
                                    tag,
                                    "user_login", null
                                )
                            } else if (loginData.statusCode == 110 || loginData.statusCode == 120) {
                                val args = Bundle().apply {
                                    putBoolean("CHANGING_PASSWORD_REQUIREMENT", true)
                                    putParcelable("LOGIN_DATA", loginData)
                                    if (loginData.statusCode == 110) {
                                        putString("OLD_PASSWORD", passwordText.text.toString())
                                    }
                                }
                                callback.navigateTo(tag, "move_user_account_password_change", args)
                            }
                            // Runs after any navigation call, for every success state.
                            rootActivity.setLoadingDialog(false)
                        }
                        is UiState.Error -> {
                            rootActivity.setLoadingDialog(false)
                            val error = state.error
                            if (!error.isNullOrEmpty()) {
                                // The error text is matched by substring in the order 410, 420,
                                // 430, 440, and the first match wins. A message containing both
                                // "420" and "440" shows the suspended message. The 420 and 430
                                // branches show the same string, and the raw error is appended in
                                // parentheses in every branch.
                                if (error.contains("410")) {
                                    CommonMethod.showCenteredAlert(rootActivity,
                                        "",
                                        getString(R.string.error_login_user_authentication_error) + "(" + error + ")",
                                        getString(R.string.dialog_button_ok))
                                } else if (error.contains("420")) {
                                    CommonMethod.showCenteredAlert(rootActivity,
                                        "",
                                        getString(R.string.error_login_is_suspended) + "(" + error + ")",
                                        getString(R.string.dialog_button_ok))
                                } else if (error.contains("430")) {
                                    CommonMethod.showCenteredAlert(rootActivity,
                                        "",
                                        getString(R.string.error_login_is_suspended) + "(" + error + ")",
                                        getString(R.string.dialog_button_ok))
                                } else if (error.contains("440")) {
                                    CommonMethod.showCenteredAlert(rootActivity,
                                        "",
                                        getString(R.string.error_login_user_locked) + "(" + error + ")",
                                        getString(R.string.dialog_button_ok))
                                } else {
                                    CommonMethod.showCenteredAlert(rootActivity,
                                        "",
                                        getString(R.string.error_login_mismatch_email_or_password) + "(" + error + ")",
                                        getString(R.string.dialog_button_ok))
                                }
                            } else {
                                // A null or empty error shows the generic error title and message
                                // instead of a status-specific text.
                                CommonMethod.showCenteredAlert(rootActivity,
                                    getString(R.string.dialog_error_title),
                                    getString(R.string.dialog_error_mes),
                                    getString(R.string.dialog_button_ok))
                            }
                        }
                        else -> { }
                    }
                }
            }
        }

    }
    /**
     * The email and password InputFields and their message labels are created in code and added to
     * layouts from the XML. Each field gets two watchers: one clears the error display on every
     * text change, and the other refreshes the login button after the edit.
     */
    private fun bindViews(view: View) {
        loginContainer = view.findViewById(R.id.login_LinearLayout)
        titleTextView = view.findViewById(R.id.login_title_text)
        titleImageView = view.findViewById(R.id.login_title_image)
        //メールアドレス
        emailTitleText = view.findViewById(R.id.email_input_title_textView)
        val emailLayout = view.findViewById<LinearLayout>(R.id.email_input_linearLayout)
        emailText = TextFieldStyles.createEmailField(rootActivity)
        // -1 and -2 are the Android values of MATCH_PARENT and WRAP_CONTENT for width and height.
        emailLayout.addView(emailText, LayoutParamsFactory.create(
            -1, -2, 0f, 20f, 0f, 0f
        ))
        emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The watcher reads emailCheckTextView, which is assigned a few lines below. That
                // assignment must happen before any text change is dispatched.
                showValidInput(emailText, emailTitleText, emailCheckTextView)
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
        emailText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) updateLoginButton()
            }
        })
        // Hidden until showInputError fills in and shows a message.
        emailCheckTextView = TextView(context)
        emailCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        emailCheckTextView.gravity = Gravity.START
        emailLayout.addView(emailCheckTextView, LayoutParamsFactory.create(
            -2, -2, 0f, 5f, 0f, 0f
        ))
        emailCheckTextView.visibility = View.GONE

        //パスワード
        passwordTitleText = view.findViewById(R.id.password_input_title_textView)
        val passwordLayout = view.findViewById<LinearLayout>(R.id.password_input_linearLayout)
        passwordText = TextFieldStyles.createPasswordField(rootActivity)
        passwordLayout.addView(passwordText, LayoutParamsFactory.create(
            -1, -2, 0f, 20f, 0f, 0f
        ))
        passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // As with the email field, passwordCheckTextView must be assigned before the first
                // text change fires.
                showValidInput(passwordText, passwordTitleText, passwordCheckTextView)
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
        passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                if (editable != null) updateLoginButton()
            }
        })
        passwordCheckTextView = TextView(context)
        passwordCheckTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        passwordCheckTextView.gravity = Gravity.START
        passwordLayout.addView(passwordCheckTextView, LayoutParamsFactory.create(
            -2, -2, 0f, 5f, 0f, 0f
        ))
        passwordCheckTextView.visibility = View.GONE
        // パスワードを忘れた場合のリンク
        forgotPasswordLinkText = view.findViewById(R.id.forgot_password_link_text)
        val strFp = getString(R.string.login_forgot_password_text)
        // The text is wrapped in <u> so HtmlCompat renders the link underlined.
        val hmlFp = "<u>$strFp</u>"
        forgotPasswordLinkText.setText(HtmlCompat.fromHtml(hmlFp, HtmlCompat.FROM_HTML_MODE_COMPACT))
        forgotPasswordLinkText.setOnClickListener {
            callback.navigateTo(tag, "move_user_account_password_reset", null)
        }

        // ログインボタン
        loginButton = view.findViewById(R.id.login_button)
        // The click is debounced and does nothing unless every validation step passes. It sends
        // the container app id, the raw field texts and the device FCM token to the view model.
        loginButton.setOnDebouncedClick(activity) {
            if (validateLoginForm()) {
                // ログイン処理
                loginViewModel?.login(
                    rootActivity.container_app_id,
                    emailText.text.toString(),
                    passwordText.text.toString(),
                    RootActivityImpl.memberInfo.getDeviceFcm()
                )
            }
        }

        // 初回利用
        firstTimeUserText = view.findViewById(R.id.first_time_user_textView)
        registerButton = view.findViewById(R.id.register_button)
        registerButton.setOnDebouncedClick(activity) {
            callback.navigateTo(
                tag,
                "move_user_account_register", null)
        }
        // 画面の表示
        updateTitleImage()
        updateLoginButton()
        updateRegisterVisibility()
    }
    // ボタンの適用制御
    private fun updateLoginButton() {
        val stringEmail = emailText.text
        val stringPassword = passwordText.text
        if (TextUtils.isEmpty(stringEmail) || TextUtils.isEmpty(stringPassword)) {
            loginButton.background = ContextCompat.getDrawable(
                rootActivity,
                R.drawable.round_delete_button_nonactive
            )
            loginButton.setTextColor(Color.parseColor("#A2A2A2"))
            loginButton.isClickable = false
        } else {
            TextFieldStyles.applyDeleteButtonStyle(rootActivity, loginButton)
            loginButton.isClickable = true
        }
    }

    // 入力欄のスタイル
    private fun applyInputStyle(editText: InputField) {
        // A null or empty field gets the empty style, and any text gets the filled style.
        if(editText.text.isNullOrEmpty()) {
            editText.applyEmptyStyle()
        } else {
            editText.applyFilledStyle()
        }
    }
    /**
     * Returns true only when both fields have no full-width space and are not blank. Both fields
     * are checked every time, so both can show errors at once. A blank field shows the same
     * full-space error string as a field with a full-width space. For example, email "a@b" with an
     * empty password leaves isValid false from the password's else branch.
     */
    private fun validateFields() : Boolean {
        var isValid = false
        // Mail address is valid ?
        if(!EmailValidator.hasNoFullSpace(emailText.text.toString())){
            // error text
            showInputError(emailText, emailTitleText, emailCheckTextView, getString(R.string.error_validation_full_space_character))
        }
        else if(EmailValidator.isNotBlank(emailText.text.toString())){
            // no text
            showValidInput(emailText, emailTitleText, emailCheckTextView)
            isValid = true
        }
        else {
            // error text
            showInputError(emailText, emailTitleText,  emailCheckTextView, getString(R.string.error_validation_full_space_character))
        }
        // Password is valid ?
        if(!EmailValidator.hasNoFullSpace(passwordText.text.toString())){
            isValid = false
            // error text
            showInputError(passwordText, passwordTitleText, passwordCheckTextView, getString(R.string.error_validation_full_space_character))
        }
        else if(EmailValidator.isNotBlank(passwordText.text.toString())){
            // no text
            showValidInput(passwordText, passwordTitleText, passwordCheckTextView)
            // The early return happens only when the email also passed. Otherwise isValid is false
            // and is returned below.
            if (isValid){
                return true
            }
        }
        else {
            isValid = false
            // error text
            showInputError(
                passwordText,
                passwordTitleText,
                passwordCheckTextView,
                getString(R.string.error_validation_full_space_character)
            )
        }
        // check all valid
        return isValid
    }
    /**
     * Checks run in order and stop at the first failure: field checks, then email format, then
     * password length with the bounds 8 and 20. A passing step restores that field's normal
     * styling.
     */
    private fun validateLoginForm(): Boolean {
        if (!validateFields()){
            return false
        }
        if (!EmailValidator.isValidEmail(emailText.text.toString())) {
            showInputError(emailText, emailTitleText, emailCheckTextView, getString(R.string.error_validation_email))
            return false
        } else {
            showValidInput(emailText, emailTitleText, emailCheckTextView)
        }

        if (!EmailValidator.isLengthInRange(passwordText.text.toString(), 8, 20)) {
            showInputError(passwordText, passwordTitleText, passwordCheckTextView, getString(R.string.error_validation_password))
            return false
        } else {
            showValidInput(passwordText, passwordTitleText, passwordCheckTextView)
        }
        return true
    }
    private fun updateTitleImage() {
        // A null config, missing login screen or id of 0 or less shows the text title and hides
        // the image view instead.
        val imageId: Int? = rootActivity.omiseViewModel.appConfig?.loginScreen?.logo_image_file_id
        if (imageId != null && imageId > 0) {
            titleTextView.visibility = View.GONE
            val imageId = imageId.toString()
            // The request parameter is "id=<n>" unless the use_image_v2023_api string resource is
            // "1". With id 42 it becomes "id=42" or "42". The bare id is also passed as the load
            // tag.
            var imagePara = "id=" + imageId
            if(rootActivity.getString(R.string.use_image_v2023_api)=="1"){
                imagePara = imageId
            }
            val imageLoader = PalletImageLoader(rootActivity)
            imageLoader.setCallback(this)
            imageLoader.loadImage(activity, imagePara, imageId)
        } else {
            titleTextView.visibility = View.VISIBLE
            titleImageView.visibility = View.GONE
        }
    }
    private fun updateRegisterVisibility() {
        // Driven only by the registrationTop argument read in onCreate.
        if (registrationTop) {
            firstTimeUserText.setVisibility(View.GONE)
            registerButton.setVisibility(View.GONE)
        } else {
            firstTimeUserText.setVisibility(View.VISIBLE)
            registerButton.setVisibility(View.VISIBLE)
        }
    }
    /**
     * Shows the field's error: the label and message take the error color, and the InputField
     * switches to its error state.
     */
    private fun showInputError(view: InputField, labelTextView: TextView, tmpTextView: TextView, string: String) {
        labelTextView.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorMessage(tmpTextView, string, resources.getColor(R.color.colorEditTextErrorLine, null))
        view.setErrorState()
    }
    /**
     * Undoes showInputError: the field style is chosen by whether it has text, the label returns
     * to black and the message is hidden.
     */
    private fun showValidInput(editText: InputField, labelTextView: TextView,  tmpTextView: TextView) {
        applyInputStyle(editText)
        labelTextView.setTextColor(resources.getColor(R.color.colorBlack, null))
        tmpTextView.visibility = View.GONE
    }
    /**
     * Makes the label visible and sets its text and color in one call.
     */
    fun showErrorMessage(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }
    /**
     * ImageCallbackの実装
     * 画像読み込み完了通知
     */
    override fun onImageLoaded(bitmap: Bitmap?, tag: String?) {
        // ズーム倍率調整
        val scale = rootActivity.zoomScale
        // A non-null bitmap is rescaled by zoomScale when the scale is not 1. With scale 1.5, a
        // 200×100 bitmap is scaled to 300.0×150.0. A null bitmap or a scale of exactly 1 is set as
        // is, and null clears the image.
        if(scale != 1f && bitmap != null){
            val newBitmap = CommonMethod.scaleBitmap(
                bitmap,
                (bitmap.width * rootActivity.zoomScale).toDouble(),
                (bitmap.height * rootActivity.zoomScale).toDouble()
            )
            titleImageView.setImageBitmap(newBitmap)
            return
        }
        titleImageView.setImageBitmap(bitmap)
    }
    override fun onVisibilityChanged(visible: Boolean) {
        // ログインコンテナにフォーカスを渡す
        if (!visible) {
            loginContainer?.requestFocus()
        }
    }
}
