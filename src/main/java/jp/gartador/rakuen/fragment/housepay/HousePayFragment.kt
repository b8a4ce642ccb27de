/*
 * Runs a login screen: it checks the email and password fields, calls the view model's login, and
 * on success opens a web view that receives the returned tokens. If saved credentials exist and
 * the app config enables biometrics, a biometric or device-credential prompt starts when the view
 * is created, and passing it logs in with the saved values. Results from both paths arrive through
 * the view model's stateFlow, collected in onViewCreated, so both end in openWebLogin. A
 * KeyboardVisibilityDetector, attached in onResume and detached in onPause, reports keyboard
 * heights that resize a spacer view appended to the form.
 */
package jp.gartador.rakuen.fragment.housepay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.binding.HousepayLoginBinding
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import jp.gartador.rakuen.omiseapp.viewmodel.external.HousepayLoginViewModel
import kotlinx.coroutines.launch
import app.storage.DensityUtil
import app.storage.EmailValidator
import app.storage.KeyboardVisibilityDetector
import app.storage.setOnDebouncedClick

class HousePayFragment : AbstractCommonFragment(), KeyboardVisibilityDetector.KeyboardListener {

    private var _binding: HousepayLoginBinding? = null
    /**
     * Throws if read before onCreateView assigns _binding or after it is set back to null.
     */
    private val binding get() = _binding!!

    private lateinit var rootActivity: RootActivityImpl
    private var viewModel: HousepayLoginViewModel? = null
    private var contentContainer: LinearLayout? = null
    private var keyboardSpacer: LinearLayout? = null
    private var keyboardListener: KeyboardVisibilityDetector? = null

    /**
     * Set from the fragment arguments; when non-empty it replaces the default login URL once, then
     * openWebLogin clears it.
     */
    private var nextMoveUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This tag is passed as the source to callback.navigateTo in every navigation below.
        this.tag = "UserAccountLoginFragment"
        // Throws if the host activity is missing or is not a RootActivityImpl; later code relies
        // on this field being set.
        this.rootActivity = (activity as RootActivityImpl?)!!

        arguments?.let { args ->
            nextMoveUrl = args.getString("HOUSEPAY_NEXT_MOVE_URL", "")
        }

        // The view model is scoped to this fragment, and its factory receives the root activity.
        viewModel = ViewModelProvider(
            this,
            HousepayLoginViewModel.HousepayLoginViewModelFactory(rootActivity)
        ).get(
            HousepayLoginViewModel::class.java
        )

        _binding = HousepayLoginBinding.inflate(inflater, container, false)
        // Focusable in touch mode so that onVisibilityChanged can move focus here from the text
        // fields when the keyboard hides.
        contentContainer = binding.loginLayout.apply { isFocusableInTouchMode = true }
        // A new view hierarchy has no spacer yet, so onHeightChanged will build a new one inside
        // this container.
        keyboardSpacer = null

        // ログインボタンとバイオメトリクスボタンのイベントリスナーを設定
        setupButtons()

        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the spacer from whichever parent it was added to, so the view is not left
        // attached to an old layout.
        keyboardSpacer?.let { spacer ->
            if (spacer.parent == null) {
                keyboardSpacer = null
            } else {
                (spacer.parent as ViewGroup).removeView(spacer)
                keyboardSpacer = null
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Asks the view model to reset its state while the screen is paused.
        viewModel?.resetState()

        // Pairs with onResume: the detector is dropped here and rebuilt there, so only one
        // listener is active at a time.
        keyboardListener?.setListener(null)
        keyboardListener = null
    }

    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()
        rootActivity.callCount = 0
        // Icon and listener states are set, and the navigation is shown, only when homeFragment
        // exists.
        rootActivity.homeFragment?.let {
            it.setLeftIconState(0)
            it.setRightIconState(0)
            it.setLeftClickListener(2)
            it.setRightClickListener(2)

            rootActivity.setNavigationVisible(true)
        }

        // Hides the content fragment, if one is present, while this screen is showing.
        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }
        if (keyboardListener == null) {
            keyboardListener = KeyboardVisibilityDetector(rootActivity).apply {
                setListener(this@HousePayFragment)
                listenForLayout()
            }
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        if (!visible) {
            // Called with false when the keyboard hides; focus moves off the inputs onto the
            // layout.
            contentContainer?.requestFocus()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs while the view lifecycle is at least CREATED and stops when the view
            // is destroyed, so each new view collects again.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel?.stateFlow?.collect { state ->
                    when (state) {
                        is UiState.Loading -> {
                            // ローディング表示
                            rootActivity.setLoadingDialog(true)
                        }

                        is UiState.Completed -> {
                            // ローディングを隠す
                            rootActivity.setLoadingDialog(false)

                            // ログイン成功後はWebビューに移動
                            openWebLogin()
                        }

                        is UiState.Error -> {
                            // エラー表示
                            rootActivity.setLoadingDialog(false)
                            // The error payload is cast to String and shown as the message text.
                            showError(state.error as String)
                        }
                        else -> {}
                    }
                }
            }
        }

        // Starts the prompt automatically on every view creation; it does nothing without saved
        // credentials.
        startBiometricLogin()
    }

    /**
     * エラー表示
     */
    fun showError(message: String) {
        binding.errorLayout.visibility = View.VISIBLE
        binding.errorText.text = message
    }

    /**
     * エラー表示クリア
     */
    private fun clearError() {
        binding.errorLayout.visibility = View.GONE
        binding.errorText.text = ""
    }

    /**
     * ログインフォームの妥当性チェック
     */
    private fun validateForm(): Boolean {
        // まず基本的な入力チェック
        if (!validateInputs()) {
            // validateInputs has already shown its own error message, so it is left in place.
            return false
        }

        // 空欄の場合はエラーメッセージを表示
        if (binding.emailInput.text.isNullOrEmpty() || binding.passwordInput.text.isNullOrEmpty()) {
            showError(getString(R.string.housepay_login_error_input_text))
            return false
        }

        // メールアドレス形式チェック
        if (!EmailValidator.isValidEmail(binding.emailInput.text.toString())) {
            showError(getString(R.string.error_validation_email))
            return false
        }
        // Each check that passes clears the message, so only the first failure found stays
        // visible.
        clearError()

        // パスワード妥当性チェック（0〜100文字）
        if (!EmailValidator.isLengthInRange(binding.passwordInput.text.toString(), 0, 100)) {
            showError(getString(R.string.error_validation_password))
            return false
        }
        clearError()

        return true
    }

    /**
     * input要素のバリデーションチェック（全角スペース）
     * メールアドレスとパスワードの両方をチェックする
     */
    private fun validateInputs(): Boolean {
        // Email errors do not return early, so the password is still checked; a password error
        // then replaces the email message. Example: an email containing a full-width space with
        // password "pw" shows the full-space error, skips the clear below, and returns false.
        var emailValid = false
        // 全角スペースチェック
        if (!EmailValidator.hasNoFullSpace(binding.emailInput.text.toString())) {
            showError(getString(R.string.error_validation_full_space_character))
        } else if (EmailValidator.isNotBlank(binding.emailInput.text.toString())) {
            clearError()
            emailValid = true
        } else {
            showError(getString(R.string.error_validation_full_space_character))
        }

        // 全角スペースチェック
        if (!EmailValidator.hasNoFullSpace(binding.passwordInput.text.toString())) {
            showError(getString(R.string.error_validation_full_space_character))
            return false
        }
        // 全角スペースチェック
        if (!EmailValidator.isNotBlank(binding.passwordInput.text.toString())) {
            showError(getString(R.string.error_validation_full_space_character))
            return false
        }
        // メールアドレスのエラーが表示されている場合は残す
        if (emailValid) {
            clearError()
        }

        // The result depends only on the email once the password checks pass.
        return emailValid
    }

    private fun setupButtons() {
        // リンクボタンの下線設定
        binding.forgotPasswordLinkText.text = HtmlCompat.fromHtml(
            "<u>${getString(R.string.housepay_login_forgot_password_text)}</u>",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        // パスワード忘れリンク
        binding.forgotPasswordLinkText.setOnClickListener {
            // Opens the reset page in the web view with custom navigation settings.
            openForgotPassword(it)
        }

        // ログインボタン
        binding.loginButton.setOnDebouncedClick(activity) {
            // Login runs only when every check passes; the result comes back through stateFlow,
            // not here.
            if (validateForm()) {
                // ログイン処理
                viewModel?.login(
                    email = binding.emailInput.text.toString(),
                    password = binding.passwordInput.text.toString(),
                    userId = RootActivityImpl.memberInfo.memberId
                )
            }
        }

        // バイオメトリクスログインボタン
        hideBiometricButton()
        // The button starts hidden and is shown only after a cancelled prompt or an unclassified
        // error, so the user can retry.
        binding.biometricLoginButton.setOnDebouncedClick(activity) {
            if (RootActivityImpl.appConfig.isBiometricEnabled()) {
                startBiometricLogin()
            }
        }

        // イベント情報一覧ボタン
        binding.eventListButton.setOnDebouncedClick(activity) {
            // Webビューを開く（イベント一覧ページ）
            val extras = Bundle().apply {
                putString("MOVE_URL", getString(R.string.housepay_web_event_list_url))
                putBoolean("IS_CUSTOM_ACTION", true)
                putInt("LEFT_NAVIGATION", 0)
                putInt("RIGHT_NAVIGATION", 4)
                putInt("LEFT_NAVIGATION_ACTION", 0)
                putInt("RIGHT_NAVIGATION_ACTION", -1)
            }
            // The web fragment reads these extras; the navigation numbers are passed through
            // unchanged.
            callback.navigateTo(tag, "move_web", extras)
        }
    }

    /**
     * 保存されたEmail/パスワードを使用してログイン
     */
    private fun loginWithStoredCredentials() {
        // Clears the message, which may be a biometric error, before logging in.
        clearError()

        val email = viewModel?.getSavedEmail()
        val password = viewModel?.getSavedPassword()

        // Credentials may have been cleared since the prompt opened; without them nothing happens
        // and no error is shown.
        if (email.isNullOrEmpty() || password.isNullOrEmpty()) {
            return
        }

        // ログイン処理
        viewModel?.login(
            email = email,
            password = password,
            userId = RootActivityImpl.memberInfo.memberId
        )
    }

    /**
     * バイオメトリクスログインを開始
     */
    private fun startBiometricLogin() {
        val email = viewModel?.getSavedEmail()
        val password = viewModel?.getSavedPassword()

        if (email.isNullOrEmpty() || password.isNullOrEmpty()) {
            // 保存されたEmail/パスワードがない場合は何もしない
            return
        }

        // バイオメトリクスが利用可能な場合のみ実行
        if (RootActivityImpl.appConfig.isBiometricEnabled()) {
            // Defers the prompt via DensityUtil.postOnMainThread instead of opening it
            // synchronously during onViewCreated or a click.
            DensityUtil.postOnMainThread {
                authenticateBiometric()
            }
        }
    }

    /**
     * バイオメトリクス認証を実行
     */
    private fun authenticateBiometric() {
        val prompt = createBiometricPrompt()
        // Each call builds a new prompt and callback, so repeated button taps do not reuse an old
        // instance.
        prompt.authenticate(buildPromptInfo())
    }

    /**
     * ログイン成功後、トークンを渡してWebビューに移動
     */
    private fun openWebLogin() {
        // Does nothing if the view model has no loginResult, even after Completed.
        viewModel?.loginResult?.let { result ->
            val baseUrl = getString(R.string.housepay_web_login_url)

            // 次の移動先URLが指定されている場合はそちらを優先
            val url =
                if (nextMoveUrl.isNotEmpty()) {
                    // Example: argument "HOUSEPAY_NEXT_MOVE_URL" = X sends the first successful
                    // login to X; the clear below makes later logins use the base URL.
                    nextMoveUrl
                } else {
                    baseUrl
                }

            val extras = Bundle().apply {
                putString("MOVE_URL", url)
                // Both tokens from the login result travel to the web fragment in the extras.
                putString("HOUSEPAY_TOKEN", result.accessToken)
                putString("HOUSEPAY_REFRESH_TOKEN", result.refreshToken)
            }
            callback.navigateTo(tag, "move_web", extras)
            nextMoveUrl = ""
        }
    }

    private fun openForgotPassword(view: View) {
        // WebViewのフラグメントに遷移（パスワード再設定ページ）
        val extras = Bundle().apply {
            putString("MOVE_URL", getString(R.string.housepay_web_forgot_password_url))
            putBoolean("IS_CUSTOM_ACTION", true)
            putInt("LEFT_NAVIGATION", 1)
            putInt("RIGHT_NAVIGATION", 4)
            putInt("LEFT_NAVIGATION_ACTION", 1)
            putInt("RIGHT_NAVIGATION_ACTION", -1)
        }
        callback.navigateTo(tag, "move_web", extras)
    }

    private fun showBiometricButton() {
        binding.biometricLoginButton.visibility = View.VISIBLE
    }

    private fun hideBiometricButton() {
        binding.biometricLoginButton.visibility = View.GONE
    }

    // キーボードリスナーの実装
    override fun onHeightChanged(keyboardHeight: Int, orientation: Int) {
        // The spacer is created once and afterwards only resized. When
        // the keyboard closes it shrinks to 0 but stays in the layout.
        if (keyboardHeight > 0) {
            // Only the first positive height creates the spacer; it is added at the end of
            // contentContainer, below the form, so the fields can scroll above the keyboard.
            if (keyboardSpacer == null) {
                val spacerParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    keyboardHeight
                )
                keyboardSpacer = LinearLayout(rootActivity).apply {
                    layoutParams = spacerParams
                    this.orientation = LinearLayout.VERTICAL
                }
                contentContainer?.addView(keyboardSpacer)
            } else {
                // The non-null assertion follows from the null check on this branch.
                val params = keyboardSpacer!!.layoutParams
                params.height = keyboardHeight
                keyboardSpacer!!.layoutParams = params
            }
        } else {
            // Zero or negative heights shrink the spacer to 0 rather than removing it; before any
            // keyboard has shown there is no spacer to change.
            keyboardSpacer?.let {
                val params = it.layoutParams
                params.height = 0
                it.layoutParams = params
            }
        }
    }

    private fun createBiometricPrompt(): BiometricPrompt {
        // The main-thread executor lets the callbacks below update views directly.
        val executor = ContextCompat.getMainExecutor(requireActivity())
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                when (errorCode) {
                    // Missing hardware and no enrolled biometrics end silently, leaving the
                    // password form as the only way in.
                    BiometricPrompt.ERROR_HW_UNAVAILABLE -> {
                        // ハードウェア利用不可の場合（何もしない）
                    }

                    // Cancellation shows a message and reveals the retry button.
                    BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                        showError(getString(R.string.biometric_cancel))
                        // キャンセルの場合はボタンを表示
                        showBiometricButton()
                    }

                    // Lockouts show a message but do not reveal the retry button.
                    BiometricPrompt.ERROR_LOCKOUT -> {
                        showError(getString(R.string.biometric_lock_30))
                    }

                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                        showError(getString(R.string.biometric_lock_forever))
                    }

                    BiometricPrompt.ERROR_NO_BIOMETRICS -> {
                        // バイオメトリックが登録されていない場合（何もしない）
                    }

                    // These show the failure message without the retry button, unlike the fallback
                    // case below.
                    BiometricPrompt.ERROR_HW_NOT_PRESENT,
                    BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED -> {
                        showError(getString(R.string.biometric_failed))
                    }

                    else -> {
                        // その他のエラー
                        showError(getString(R.string.biometric_failed))
                        // Unlisted error codes are the only failures, besides cancellation, that
                        // reveal the retry button.
                        showBiometricButton()
                    }
                }
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // A successful check only unlocks the saved email and password; the server login
                // follows from there.
                loginWithStoredCredentials()
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // The library calls this for an unrecognised attempt while the prompt stays open,
                // so only a message is shown.
                showError(getString(R.string.biometric_failed))
            }
        }
        // Hosted by the root activity, not this fragment.
        return BiometricPrompt(rootActivity, executor, callback)
    }

    private fun buildPromptInfo(): BiometricPrompt.PromptInfo {
        // Allowing DEVICE_CREDENTIAL means the screen lock can stand in for biometrics, and the
        // library then forbids a negative button, so none is set. Confirmation is off, so passive
        // methods such as face succeed without an extra tap.
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_title))
            .setConfirmationRequired(false)
            .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
            .build()
    }
}
