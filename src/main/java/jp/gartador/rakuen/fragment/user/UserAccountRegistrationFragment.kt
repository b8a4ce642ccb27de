/*
 * Builds a sign-up form inside the host activity and submits it through SignUpViewModel. bindViews
 * wires email, confirmation email, password, gender, birth date and postal code inputs, each
 * paired with a title label and an error TextView created in code, plus a terms checkbox that
 * gates the register button. Pressing register runs validateAndCollectForm: it marks every failing
 * field, scrolls to the first one and returns null, or it returns a map that is passed to signUp.
 * Results return through the view model's state flow, collected from onViewCreated, which toggles
 * a loading dialog, navigates on success and shows an alert on error. A keyboard detector, created
 * in onResume and dropped in onPause, resizes a spacer view at the bottom of the constraint layout
 * so the buttons row sits above the keyboard.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import io.sentry.android.core.SentryLogcatAdapter
import java.text.ParseException
import java.util.Locale
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.fragment.ui.cells.CheckBoxTextCell
import jp.gartador.rakuen.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.rakuen.fragment.ui.components.InputField
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.omiseapp.viewmodel.SignUpViewModel
import kotlinx.coroutines.launch
import app.storage.AppSettings
import app.storage.setOnClickDebounced
import app.storage.setOnDebouncedClick
import app.storage.EmailValidator
import app.storage.KeyboardVisibilityDetector
import app.storage.DensityUtil

/**
 * Implements the keyboard listener so onHeightChanged and onVisibilityChanged receive the
 * detector's events while a detector exists.
 */
class UserAccountRegistrationFragment : AbstractCommonFragment(), KeyboardVisibilityDetector.KeyboardListener {
    private lateinit var rootActivity: RootActivityImpl

    private lateinit var backButton: Button

    /**
     * Nullable because it is only assigned in onCreateView; every use goes through ?. so a call
     * made before then does nothing.
     */
    private var viewModel: SignUpViewModel? = null

    /**
     * Parent ConstraintLayout that receives the keyboard spacer, and the view that asks for focus
     * when the keyboard hides.
     */
    private var registerLayout : ConstraintLayout? = null
    /**
     * Scroll container that is reset to the top after binding and is the ancestor against which
     * scrollToView measures offsets.
     */
    private var scrollView: NestedScrollView? = null

    private lateinit var emailSettingsLinkText: TextView
    private lateinit var emailTitleText: TextView
    /**
     * The InputField views are created in code by TextFieldStyles and added to LinearLayouts from
     * the layout; they are not inflated from XML.
     */
    private lateinit var emailText: InputField
    /**
     * Error message view built in bindViews; it stays GONE until showFieldError makes it visible.
     */
    private lateinit var emailCheckTextView: TextView
    private lateinit var confirmEmailTitleText: TextView
    private lateinit var confirmEmailText: InputField
    private lateinit var confirmEmailCheckTextView: TextView
    private lateinit var passwordTitleText: TextView
    private lateinit var passwordText: InputField
    private lateinit var passwordCheckTextView: TextView

    private lateinit var genderTitleText: TextView
    private lateinit var isRequiredGenderImageView: ImageView
    private lateinit var maleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var femaleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var genderCheckTextView: TextView
    /**
     * Together with femaleSelected this records the gender choice. Both start false, so no gender
     * is chosen until a cell is tapped, and the click handlers set exactly one of them true.
     */
    private var maleSelected = false
    private var femaleSelected = false

    private lateinit var isRequiredBirthdayImageView: ImageView
    private lateinit var dateOfBirthTitleText: TextView
    private lateinit var dateOfBirthText: InputField
    private lateinit var dateOfBirthCheckTextView: TextView

    private lateinit var zipCodeTitleText: TextView
    private lateinit var zipCodeText: InputField
    private lateinit var zipCodeCheckTextView: TextView

    private lateinit var termsOfUseAgreeText: TextView
    private lateinit var termsOfUseAgreeCheckBox: CheckBoxTextCell

    private lateinit var registerButton: Button

    /**
     * Non-null only between onResume and onPause. onResume creates it only when it is null, so a
     * second resume does not register a second detector.
     */
    private var keyboardObserver: KeyboardVisibilityDetector? = null
    /**
     * Created on the first positive keyboard height and afterwards reused by resizing. It is reset
     * to null in onCreateView so that a new view hierarchy gets its own spacer.
     */
    private var keyboardSpacerLayout : LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The tag is the source name passed to callback.navigateTo and to the date-parse logger,
        // so it is set before bindViews installs those listeners.
        tag = "UserAccountRegistrationFragment"

        // The cast throws if the fragment is hosted by any other activity; everything below
        // assumes a RootActivityImpl.
        rootActivity = activity as RootActivityImpl

        val factory = SignUpViewModel.SignUpViewModelFactory(rootActivity)
        // Scoped to this fragment through ViewModelProvider, so the same view model instance is
        // returned while the fragment lives; the factory receives the activity.
        viewModel = ViewModelProvider(this, factory).get(SignUpViewModel::class.java)

        val rootView: View = inflater.inflate(R.layout.fragment_user_account_registration, container, false)
        // Cleared before binding because a spacer from an earlier view belongs to the old layout;
        // onHeightChanged then creates a fresh one in the new registerLayout.
        keyboardSpacerLayout = null

        // bindViews needs rootActivity and viewModel assigned first, because its listeners read
        // them.
        bindViews(rootView)

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        
        // Removes the spacer from whatever parent it was added to, so no later view of this
        // fragment keeps the old spacer.
        keyboardSpacerLayout?.let{
            (it.parent as ViewGroup).removeView(it)
            keyboardSpacerLayout = null
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, so whatever clearState resets is reset each time the user leaves
        // the screen, not only when the fragment is destroyed.
        viewModel?.clearState()
        // The listener is detached and the detector released so keyboard callbacks stop reaching
        // this fragment while it is paused; onResume builds a new detector.
        keyboardObserver?.setListener(null)
        keyboardObserver = null
    }

    override fun onResume() {
        super.onResume()

        rootActivity.clearPendingFlag()

        // Sets the home fragment's icon states to 1 and its click listeners to 4 for this screen,
        // then makes the content fragment visible.
        if (rootActivity.homeFragment != null) {
            rootActivity.homeFragment?.setLeftIconState(1)
            rootActivity.homeFragment?.setRightIconState(1)
            rootActivity.homeFragment?.setLeftClickListener(4)
            rootActivity.homeFragment?.setRightClickListener(4)

            rootActivity.setContentFragmentVisible(true)
        }

        // Runs after the block above, so when both fragments exist the content fragment ends up
        // hidden even though it was just made visible.
        if (rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }

        if (keyboardObserver == null) {
            // The detector is built on the activity; listenForLayout starts delivering
            // onHeightChanged and onVisibilityChanged to this fragment.
            keyboardObserver = KeyboardVisibilityDetector(rootActivity).also {
                it.setListener(this)
                it.listenForLayout()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Launched in the view lifecycle scope, so the coroutine is cancelled when the fragment's
        // view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle with CREATED restarts the block each time the fragment's lifecycle
            // reaches CREATED again; ViewStateCollector stays suspended inside collect until the
            // block is cancelled.
            this@UserAccountRegistrationFragment.repeatOnLifecycle(Lifecycle.State.CREATED) { ViewStateCollector(this@UserAccountRegistrationFragment) }
        }
    }

    override fun onHeightChanged(keyboardHeight: Int, orientation: Int) {
        "onNotifyKeyboardHeightChanged in pixels: $keyboardHeight".also { StringBuilder().append(it) }
        // A positive height means the keyboard is showing: an existing spacer is resized,
        // otherwise one is built and constrained the first time.
        if (keyboardHeight > 0) {
            keyboardSpacerLayout?.let { keyboardLayout ->
                val keyboardLayoutParameters: ViewGroup.LayoutParams = keyboardLayout.layoutParams
                // Reusing the spacer changes only its height; the constraints set when it was
                // created remain in place.
                keyboardLayoutParameters.height = keyboardHeight
                keyboardLayout.layoutParams = keyboardLayoutParameters
            } ?: let {
                // Built full width, with the keyboard height in pixels and a generated id, because
                // ConstraintSet connects views by id.
                keyboardSpacerLayout = LinearLayout(rootActivity).apply {
                    this.orientation = LinearLayout.VERTICAL
                    // レイアウトパラメータを設定
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        keyboardHeight
                    )
                    // 動的Viewに ID をセットする
                    id = View.generateViewId()
                }
                // Must be added before clone, since the clone copies constraints only for children
                // already in the layout.
                registerLayout?.addView(keyboardSpacerLayout)
                // ConstraintSet を ConstraintLayout に適用する
                val constraintSet = ConstraintSet()
                constraintSet.clone(registerLayout)
                // Pins the spacer to the bottom of the parent.
                constraintSet.connect(keyboardSpacerLayout!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                // Anchors the buttons row to the top of the spacer; for example, a 900 px keyboard
                // gives a 900 px spacer, which lifts the buttons 900 px from the bottom.
                constraintSet.connect(
                    R.id.buttons_linearLayout
                    ,ConstraintSet.BOTTOM
                    ,keyboardSpacerLayout!!.id
                    ,ConstraintSet.TOP
                )
                // Writes the cloned constraints plus the two new connections back to
                // registerLayout.
                constraintSet.applyTo(registerLayout)
            }
        } else {
            // Zero or less means the keyboard is hidden: the spacer is kept at height 0, so the
            // buttons return to the bottom without rebuilding constraints.
            keyboardSpacerLayout?.let { keyboardLayout ->
                val keyboardLayoutParameters = keyboardLayout.layoutParams
                keyboardLayoutParameters.height = 0
                keyboardLayout.layoutParams = keyboardLayoutParameters
            }
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // When the keyboard hides, the layout asks for focus so the text field that had it stops
        // being focused.
        if (!visible) {
            registerLayout?.requestFocus()
        }
    }

    private fun bindViews(view: View) {

        // Read once at bind time. If the activity's view model or its config is null, both
        // required-icons fall back to icon_option and the terms text is set to null.
        val rinfoViewModel = rootActivity.omiseViewModel
        val appConfig = rinfoViewModel?.appConfig

        scrollView = view.findViewById<NestedScrollView>(R.id.root_scrollView)
        registerLayout = view.findViewById<ConstraintLayout>(R.id.register_constraintLayout)

        // メールアドレス設定リンク
        emailSettingsLinkText = view.findViewById(R.id.email_settings_link_textView)
        val emailSettingsLinkLabel = getString(R.string.register_email_settings_link_text)
        // The label is wrapped in <u> and parsed as HTML so it is shown underlined.
        emailSettingsLinkText.text = HtmlCompat.fromHtml("<u>${emailSettingsLinkLabel}</u>", HtmlCompat.FROM_HTML_MODE_COMPACT)
        // On tap, asks the host callback to open move_web with the settings URL and the flags
        // below.
        emailSettingsLinkText.setOnClickDebounced {
            val url = getString(R.string.register_email_settings_url)

            val bundle = Bundle()
            // MOVE_URL, REGIST and ACCESS are the keys read by the destination; their values are
            // fixed for this screen.
            bundle.putString("MOVE_URL", url)
            bundle.putBoolean("REGIST", true)
            bundle.putString("ACCESS", "1")

            callback.navigateTo(tag, "move_web", bundle)
        }

        // メールアドレス
        emailTitleText = view.findViewById(R.id.email_input_title_textView)
        val emailInputLinearLayout = view.findViewById<LinearLayout>(R.id.email_input_linearLayout)
        // The field is created in code. In the layout params, -1 and -2 are the values of
        // MATCH_PARENT and WRAP_CONTENT.
        emailText = TextFieldStyles.createEmailField(rootActivity)
        emailInputLinearLayout.addView(
            emailText,
            LayoutParamsFactory.create(-1, -2, 0f, 20f, 0f, 0f))
        // Two watchers are attached. This one restyles the field and title and hides any error on
        // every keystroke; FieldStateWatcher restyles the field again after the change.
        emailText.addTextChangedListener(object : android.text.TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before:Int, count: Int) {
                // Typing clears an earlier error at once; validation messages reappear only on the
                // next register press.
                showValidField(emailText, emailTitleText, emailCheckTextView)
            }
            override fun afterTextChanged(s: Editable) {
            }
        })
        emailText.addTextChangedListener(FieldStateWatcher(emailText))
        // The error label is assigned right after the watchers are registered and before the user
        // can type, so the lateinit is set by the time onTextChanged reads it.
        emailCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
            visibility = View.GONE
        }
        // Added below the field at wrap-content size, starting hidden.
        emailInputLinearLayout.addView(
            emailCheckTextView,
            LayoutParamsFactory.create(-2, -2, 0f, 5f, 0f, 0f))

        // 確認用メールアドレス
        confirmEmailTitleText = view.findViewById(R.id.confirm_email_input_title_textView)
        val confirmEmailInputLinearLayout = view.findViewById<LinearLayout>(R.id.confirm_email_input_linearLayout)
        // Built the same way as the email field, with a watcher that targets its own title and
        // error label.
        confirmEmailText = TextFieldStyles.createEmailField(rootActivity)
        confirmEmailInputLinearLayout.addView(
            confirmEmailText,
            LayoutParamsFactory.create(-1, -2, 0f, 20f, 0f, 0f))
        confirmEmailText.addTextChangedListener(object : android.text.TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before:Int, count: Int) {
                showValidField(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView)
            }
            override fun afterTextChanged(s: Editable) {
            }
        })
        confirmEmailText.addTextChangedListener(FieldStateWatcher(confirmEmailText))
        confirmEmailCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
            visibility = View.GONE
        }
        confirmEmailInputLinearLayout.addView(
            confirmEmailCheckTextView,
            LayoutParamsFactory.create(-2, -2, 0f, 5f, 0f, 0f))

        // パスワード
        passwordTitleText = view.findViewById(R.id.confirm_password_input_title_textView)
        val passwordInputLinearLayout = view.findViewById<LinearLayout>(R.id.confirm_password_input_linearLayout)
        // createPasswordField builds the field; the same pattern of two watchers plus a hidden
        // error label follows.
        passwordText = TextFieldStyles.createPasswordField(rootActivity)
        passwordInputLinearLayout.addView(
            passwordText,
            LayoutParamsFactory.create(-1, -2, 0f, 20f, 0f, 0f))
        passwordText.addTextChangedListener(object : android.text.TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before:Int, count: Int) {
                showValidField(passwordText, passwordTitleText, passwordCheckTextView)
            }
            override fun afterTextChanged(s: Editable) {
            }
        })
        passwordText.addTextChangedListener(FieldStateWatcher(passwordText))
        passwordCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
            visibility = View.GONE
        }
        passwordInputLinearLayout.addView(
            passwordCheckTextView,
            LayoutParamsFactory.create(-2, -2, 0f, 5f, 0f, 0f))

        // 性別
        genderTitleText = view.findViewById(R.id.gender_input_title_textView)
        isRequiredGenderImageView = view.findViewById<ImageView>(R.id.is_required_gender_ImageView)
        // Only the first entry of userPropertyColumns is consulted; a null or empty list shows
        // icon_option.
        isRequiredGenderImageView.setImageResource(
            when {
                appConfig?.userPropertyColumns?.isNotEmpty() == true &&
                appConfig.userPropertyColumns[0].is_required_gender != 0 -> R.drawable.icon_required
                else -> R.drawable.icon_option
            }
        )
        val genderInputLinearLayout = view.findViewById<LinearLayout>(R.id.gender_input_linearLayout)
        // 男性
        maleRadioButtonTextCell = view.findViewById<RadioButtonTextCell>(R.id.male_radioButton)
        maleRadioButtonTextCell.setStateLabels(
            TextFieldStyles.getPlaceholderColorHex(rootActivity),
            TextFieldStyles.getActiveColorHex(rootActivity)
        )
        maleRadioButtonTextCell.setText(getString(R.string.register_gender_male_text))
        maleRadioButtonTextCell.setMultiline(true)
        // Tapping the cell that is already selected does nothing; tapping the other cell flips
        // both flags and redraws both cells.
        maleRadioButtonTextCell.setOnClickListener {
            val radioButtonTextCell = it as RadioButtonTextCell
            if (!maleSelected) {
                maleSelected = true
                femaleSelected = false
                updateGenderSelection()
            }
        }
        // 女性
        femaleRadioButtonTextCell = view.findViewById<RadioButtonTextCell>(R.id.female_radioButton)
        femaleRadioButtonTextCell.setStateLabels(
            TextFieldStyles.getPlaceholderColorHex(rootActivity),
            TextFieldStyles.getActiveColorHex(rootActivity)
        )
        femaleRadioButtonTextCell.setText(getString(R.string.register_gender_female_text))
        femaleRadioButtonTextCell.setMultiline(true)
        femaleRadioButtonTextCell.setOnClickListener {
            val radioButtonTextCell = it as RadioButtonTextCell
            if (!femaleSelected) {
                maleSelected = false
                femaleSelected = true
                updateGenderSelection()
            }
        }
        // The gender error label sits under the radio cells and is driven by showGenderError and
        // showValidGender, not by a text watcher.
        genderCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
            visibility = View.GONE
        }
        genderInputLinearLayout.addView(
            genderCheckTextView,
            LayoutParamsFactory.create(-2, -2, 0f, 5f, 0f, 0f))

        // 生年月日
        isRequiredBirthdayImageView = view.findViewById<ImageView>(R.id.is_required_birthday_ImageView)
        isRequiredBirthdayImageView.setImageResource(
            when {
                appConfig?.userPropertyColumns?.isNotEmpty() == true &&
                appConfig.userPropertyColumns[0].is_required_birthday != 0 -> R.drawable.icon_required
                else -> R.drawable.icon_option
            }
        )
        dateOfBirthTitleText = view.findViewById(R.id.date_of_birth_input_title_textView)
        val dateOfBirthInputLinearLayout = view.findViewById<LinearLayout>(R.id.date_of_birth_input_linearLayout)
        val dataFormatHint = getResources().getString(R.string.register_date_format_text)
        // No text watcher is attached to this field, so the picker's date-set listener calls
        // showValidField itself.
        dateOfBirthText = TextFieldStyles.createInputField(
            rootActivity,
            dataFormatHint,
            false,
            true
        )
        dateOfBirthInputLinearLayout.addView(
            dateOfBirthText,
            LayoutParamsFactory.create(-1, -2, 0f, 20f, 0f, 0f))
        dateOfBirthText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The picker starts at today unless the field already holds a date.
                val calendar = Calendar.getInstance()
                var year = calendar.get(Calendar.YEAR)
                var month = calendar.get(Calendar.MONTH)
                var day = calendar.get(Calendar.DAY_OF_MONTH)
                val editText = v as EditText
                // Non-empty text is parsed as yyyy/MM/dd. On a ParseException the error is logged
                // and the calendar keeps today, so the picker opens on the current date.
                if (editText.text.toString() != "") {
                    val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
                    try {
                        val date = sdf.parse(editText.text.toString())
                        calendar.setTime(date)
                    } catch (e: ParseException) {
                        SentryLogcatAdapter.e(tag, "ParseException occurred:", e)
                    }
                    // Re-read after parsing. Calendar.MONTH is zero-based, which matches what
                    // DatePickerDialog expects.
                    year = calendar.get(Calendar.YEAR)
                    month = calendar.get(Calendar.MONTH)
                    day = calendar.get(Calendar.DAY_OF_MONTH)
                }
                // A separate instance holding the current time sets the picker's maximum date to
                // now, so no future date can be picked.
                val calendarMax = Calendar.getInstance()
                // Created with a null listener; the listener is attached afterwards with
                // setOnDateSetListener.
                val datePickerDialog = DatePickerDialog(
                    rootActivity,
                    AlertDialog.THEME_HOLO_LIGHT,
                    null,
                    year,
                    month,
                    day
                )
                datePickerDialog.getDatePicker().setMaxDate(calendarMax.getTimeInMillis())
                datePickerDialog.setTitle("")
                datePickerDialog.datePicker.setCalendarViewShown(false)
                datePickerDialog.setOnDateSetListener { view, year, month, day ->
                    val inputDate = java.lang.String.format("%s/%s/%s", year, month + 1, day)
                    dateOfBirthText.setText(inputDate)
                    showValidField(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
                }
                datePickerDialog.show()
            }
        })
        dateOfBirthCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
            visibility = View.GONE
        }
        dateOfBirthInputLinearLayout.addView(
            dateOfBirthCheckTextView,
            LayoutParamsFactory.create(-2, -2, 0f, 5f, 0f, 0f))

        // 郵便番号
        zipCodeTitleText = view.findViewById(R.id.zip_code_input_title_textView)
        val zipCodeInputLinearLayout = view.findViewById<LinearLayout>(R.id.zip_code_input_linearLayout)
        zipCodeText = TextFieldStyles.createZipCodeField(rootActivity)
        zipCodeInputLinearLayout.addView(
            zipCodeText,
            LayoutParamsFactory.create(-1, -2, 0f, 20f, 0f, 0f))
        zipCodeText.addTextChangedListener(object : android.text.TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before:Int, count: Int) {
                showValidField(zipCodeText, zipCodeTitleText, zipCodeCheckTextView)
            }
            override fun afterTextChanged(s: Editable) {
            }
        })
        zipCodeText.addTextChangedListener(FieldStateWatcher(zipCodeText))
        zipCodeCheckTextView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            gravity = Gravity.START
            visibility = View.GONE
        }
        zipCodeInputLinearLayout.addView(
            zipCodeCheckTextView,
            LayoutParamsFactory.create(-2, -2, 0f, 5f, 0f, 0f))

        // 利用規約テキスト
        termsOfUseAgreeText = view.findViewById(R.id.terms_of_use_agree_text_textView)
        // ScrollingMovementMethod lets the terms text scroll within its own bounds.
        termsOfUseAgreeText.setMovementMethod(ScrollingMovementMethod())
        // The text is set to null when the config or its term is missing, which leaves the view
        // empty.
        termsOfUseAgreeText.setText(appConfig?.term?.term_text)

        // 利用規約同意チェックボックス
        termsOfUseAgreeCheckBox = view.findViewById<CheckBoxTextCell>(R.id.register_terms_of_use_agree_checkBox)
        termsOfUseAgreeCheckBox.setStateLabels(
            TextFieldStyles.getPlaceholderColorHex(rootActivity),
            TextFieldStyles.getActiveColorHex(rootActivity),
            "#FFFFFFFF"
        )
        termsOfUseAgreeCheckBox.setText(getString(R.string.register_terms_of_use_agree_text))
        termsOfUseAgreeCheckBox.getText().setTypeface(Typeface.DEFAULT_BOLD)
        // Each tap inverts the checked state and then re-evaluates the register button. This
        // handler and bindViews are the only places that change the button's state.
        termsOfUseAgreeCheckBox.setOnClickListener {
            val checkBoxTextCell = it as CheckBoxTextCell
            checkBoxTextCell.setChecked(!checkBoxTextCell.isChecked(), true)
            updateRegisterButtonState()
        }

        // 登録ボタン
        registerButton = view.findViewById<Button>(R.id.do_register_button)
        // Runs full validation; only a non-null map goes on to sign-up, and otherwise the first
        // invalid field has already been scrolled into view.
        registerButton.setOnDebouncedClick(getActivity(), false) {
            val validatedFormData = validateAndCollectForm()
            if (validatedFormData != null) {
                // Prefers the member's stored FCM token. A null or empty one falls back to the
                // token in AppSettings, and if that is null an empty string is sent.
                val deviceFcm = if(RootActivityImpl.memberInfo.deviceFcm == null || RootActivityImpl.memberInfo.deviceFcm == "")
                                AppSettings.getInstance(rootActivity).deviceTokenFCM?.orEmpty().orEmpty()
                             else
                                RootActivityImpl.memberInfo.deviceFcm.orEmpty().orEmpty()

                // The !! reads hold because a non-null map always holds email, password, gender,
                // zipCode and birthday: every passing branch of validateAndCollectForm writes its
                // key, and any failure returns null.
                viewModel?.signUp(
                    omiId = rootActivity.appId,
                    omiUserId = RootActivityImpl.memberInfo.memberId,
                    email = validatedFormData["email"]!!,
                    password = validatedFormData["password"]!!,
                    gender = validatedFormData["gender"]!!,
                    postalCode = validatedFormData["zipCode"]!!,
                    dateOfBirth = validatedFormData["birthday"]!!,
                    appVersion = RootActivityImpl.memberInfo.appVersion,
                    deviceName = "android",
                    deviceIdentity = Settings.Secure.getString(rootActivity.contentResolver, Settings.Secure.ANDROID_ID),
                    deviceFcm = deviceFcm
                )
            }
        }

        // 戻るボタン
        backButton = view.findViewById<Button>(R.id.back_button)
        backButton.setOnDebouncedClick(getActivity(), false) {
            // Pops the activity's fragment back stack, leaving this screen.
            rootActivity.supportFragmentManager.popBackStack()
        }

        // Applies the button style for the checkbox's current state before the first tap.
        updateRegisterButtonState()

        // スクロール位置を毎回リセット
        DensityUtil.postOnMainThread {
            scrollView?.scrollTo(
                0,
                0
            )
        }
    }

    private fun isEmailFilled(): Boolean = !TextUtils.isEmpty(emailText.text)

    private fun isConfirmEmailFilled(): Boolean = !TextUtils.isEmpty(confirmEmailText.text)

    private fun isDateOfBirthFilled(): Boolean = !TextUtils.isEmpty(dateOfBirthText.text)

    /**
     * True when either flag is set; when both are false, no gender has been chosen.
     */
    private fun isGenderSelected(): Boolean = maleSelected || femaleSelected

    /**
     * Only the terms checkbox decides whether register is enabled; field contents are checked only
     * when it is pressed.
     */
    private fun updateRegisterButtonState() {
        val isActiveButton = termsOfUseAgreeCheckBox.isChecked()

        if (!isActiveButton) {
            registerButton.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
            registerButton.setTextColor(Color.parseColor("#A2A2A2"))
            // Clickability is switched together with the style, so the greyed look and the
            // disabled state always match.
            registerButton.isClickable = false
        } else {
            TextFieldStyles.applyDeleteButtonStyle(rootActivity, registerButton)
            registerButton.isClickable = true
        }
    }

    /**
     * Checks each field in screen order, showing or clearing its error, and records the first
     * failing view in focusView so that later failures do not replace the scroll target. Returns
     * null if anything failed, or else the map of values to submit.
     */
    private fun validateAndCollectForm(): Map<String, String>? {
        val appConfig = rootActivity.omiseViewModel?.appConfig

        var result: MutableMap<String, String> = mutableMapOf()
        var focusView: View? = null

        emailText.text.toString().let {
            val emailIsEmpty = EmailValidator.isEmpty(it)
            val emailIsValidate = EmailValidator.isValidEmail(it)

            if (emailIsEmpty == true) {
                // 未入力エラー
                val errorText = getString(R.string.error_validation_empty)
                showFieldError(emailText, emailTitleText, emailCheckTextView, errorText)
                // Email is checked first, so it is assigned without a null check and always
                // becomes the scroll target when it fails.
                focusView = emailText
            } else if (emailIsValidate == false) {
                // バリデーションエラー
                val errorText = getString(R.string.error_validation_email)
                showFieldError(emailText, emailTitleText, emailCheckTextView, errorText)
                focusView = emailText
            } else {
                // OK
                showValidField(emailText, emailTitleText, emailCheckTextView)
            }
        }
        confirmEmailText.text.toString().let {
            val confirmEmailIsEmpty = EmailValidator.isEmpty(it)
            val confirmEmailIsValidate = EmailValidator.isValidEmail(it)

            if (confirmEmailIsEmpty == true) {
                // 未入力エラー
                val errorText = getString(R.string.error_validation_empty)
                showFieldError(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView, errorText)
                // Claims the scroll target only if the email field did not already fail.
                if (focusView == null) {
                    focusView = confirmEmailText
                }
            } else if (confirmEmailIsValidate == false) {
                // バリデーションエラー
                val errorText = getString(R.string.error_validation_email)
                showFieldError(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView, errorText)
                if (focusView == null) {
                    focusView = confirmEmailText
                }
            } else {
                // OK
                showValidField(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView)
            }
        }
        // メールアドレスと確認用メールアドレスのバリデーション
        if (focusView == null && isEmailFilled() && isConfirmEmailFilled()) {
            // String.equals is case-sensitive, so two addresses that differ only in letter case
            // count as a mismatch.
            if (emailText.text.toString().equals(confirmEmailText.text.toString())) {
                // OK
                result["email"] = emailText.text.toString()
            } else {
                val errorText = getString(R.string.error_validation_mismatch_email)
                showFieldError(emailText, emailTitleText, emailCheckTextView, errorText)
                if (focusView == null) {
                    focusView = emailText
                }
                showFieldError(confirmEmailText, confirmEmailTitleText, confirmEmailCheckTextView, errorText)
            }
        }

        passwordText.text.toString().let {
            val isEmpty = EmailValidator.isEmpty(it)
            // Accepted only when isLengthInRange reports the length within 8 and 20; the raw text
            // is then stored unchanged.
            val isValidate = EmailValidator.isLengthInRange(it, 8, 20)
            if (isEmpty == true) {
                // 未入力エラー
                val errorText = getString(R.string.error_validation_empty)
                showFieldError(passwordText, passwordTitleText, passwordCheckTextView, errorText)
                if (focusView == null) {
                    focusView = passwordText
                }
            } else if (isValidate) {
                // OK
                result["password"] = passwordText.text.toString()
                showValidField(passwordText, passwordTitleText, passwordCheckTextView)
            } else {
                // バリデーションエラー
                val errorText = getString(R.string.error_validation_password)
                showFieldError(passwordText, passwordTitleText, passwordCheckTextView, errorText)
                if (focusView == null) {
                    focusView = passwordText
                }
            }
        }

        // The gender and birthday keys are always filled once their checks pass; they are treated
        // as required only when userPropertyColumns is non-empty and its flag is exactly 1, and
        // as optional otherwise.
        if (appConfig?.userPropertyColumns?.isNotEmpty() == true &&
            appConfig.userPropertyColumns[0].is_required_gender == 1) {
            if (isGenderSelected()) {
                // Codes are 1 for male and 2 for female; this branch needs a selection, so one of
                // those two is stored.
                result["gender"] = if (!maleSelected && ! femaleSelected) "0" else if (maleSelected) "1" else "2"
                showValidGender(genderTitleText, genderCheckTextView)
            } else {
                val errorText = getString(R.string.error_validation_require_gender)
                showGenderError(genderTitleText, genderCheckTextView, errorText)
                if (focusView == null) {
                    // The focus target is the title, because the gender group has no input field.
                    focusView = genderTitleText
                }
            }
        } else {
            // An optional gender stores 0 when nothing is chosen, otherwise 1 or 2, and any
            // earlier gender error is cleared.
            result["gender"] = if (!maleSelected && ! femaleSelected) "0" else if (maleSelected) "1" else "2"
            showValidGender(genderTitleText, genderCheckTextView)
        }

        // Birthday is validated only under the same first-entry flag rule as gender; otherwise its
        // text is stored as-is.
        if (appConfig?.userPropertyColumns?.isNotEmpty() == true &&
            appConfig.userPropertyColumns[0].is_required_birthday == 1) {
            dateOfBirthText.text.toString().let {
                val isEmpty = EmailValidator.isEmpty(it)
                if (isEmpty == true) {
                    // 未入力エラー
                    val errorText = getString(R.string.error_validation_empty)
                    showFieldError(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView, errorText)
                    if (focusView == null) {
                        focusView = dateOfBirthText
                    }
                } else if (isDateOfBirthFilled()) {
                    // OK
                    result["birthday"] = dateOfBirthText.text.toString()
                    showValidField(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
                } else {
                    // バリデーションエラー
                    val errorText = getString(R.string.error_validation_require_birthday)
                    showFieldError(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView, errorText)
                    if (focusView == null) {
                        focusView = dateOfBirthText
                    }
                }
            }
        } else {
            // An optional birthday may be stored as an empty string, so the returned map still
            // carries the key.
            result["birthday"] = dateOfBirthText.text.toString()
            showValidField(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
        }

        zipCodeText.text.toString().let {
            val isEmpty = EmailValidator.isEmpty(it)
            // The postal code passes only when isZipCodeLength accepts it with the length 7.
            val isValidate = EmailValidator.isZipCodeLength(it, 7)
            if (isEmpty == true) {
                // 未入力エラー
                val errorText = getString(R.string.error_validation_empty)
                showFieldError(zipCodeText, zipCodeTitleText, zipCodeCheckTextView, errorText)
                if (focusView == null) {
                    focusView = zipCodeText
                }
            } else if (isValidate) {
                // OK
                result["zipCode"] = zipCodeText.text.toString()
                showValidField(zipCodeText, zipCodeTitleText, zipCodeCheckTextView)
            } else {
                // バリデーションエラー
                val errorText = getString(R.string.error_validation_zip_code)
                showFieldError(zipCodeText, zipCodeTitleText, zipCodeCheckTextView, errorText)
                if (focusView == null) {
                    focusView = zipCodeText
                }
            }
        }

        // The !! on scrollView assumes root_scrollView was found during bindViews.
        if (focusView != null) {
            scrollToView(scrollView!!, focusView!!)
            return null
        } else {
            return result
        }
    }

    /**
     * Centres the target vertically by scrolling to its y offset within the scroll content minus
     * half the scroll view's height; for example, a field 1500 px down in a 1000 px tall scroll
     * view scrolls to 1000.
     */
    private fun scrollToView(scrollViewParent: NestedScrollView, view: View) {
        val childOffset = Point()
        accumulateOffsetToAncestor(
            scrollViewParent,
            view.getParent(),
            view,
            childOffset
        )
        scrollViewParent.smoothScrollTo(
            0,
            childOffset.y - (scrollViewParent.getBottom() - scrollViewParent.getTop()) / 2
        )
    }

    /**
     * Walks up from descendant, adding each view's left and top (relative to its parent) into out,
     * until the parent is scrollViewParent; the sum is the view's offset within the scroll
     * content. The cast expects every ancestor up to the scroll view to be a ViewGroup.
     */
    private fun accumulateOffsetToAncestor(scrollViewParent: ViewGroup, child: ViewParent, descendant: View, out: Point) {
        val parent: ViewGroup = child as ViewGroup

        out.x += descendant.getLeft()
        out.y += descendant.getTop()

        if (parent == scrollViewParent) {
            return
        }

        // The recursion depth equals the number of layouts between the view and the scroll view.
        accumulateOffsetToAncestor(scrollViewParent, parent.getParent(), parent, out)
    }

    /**
     * Restyles the field as empty or filled, resets the title (the parameter named button) to
     * black and hides the error label.
     */
    private fun showValidField(inputField: InputField, button: TextView, errorText: TextView) {
        refreshFieldState(inputField)

        button.setTextColor(resources.getColor(R.color.colorBlack, null))
        errorText.setVisibility(View.GONE)
    }

    private fun showValidGender(button: TextView, errorText: TextView) {
        button.setTextColor(resources.getColor(R.color.colorBlack, null))
        errorText.setVisibility(View.GONE)
    }

    /**
     * Colours the title and message with the error colour and puts the field into its error state.
     * Nothing here restores the field; that happens through showValidField or the watchers on the
     * next edit.
     */
    private fun showFieldError(inputField: InputField, button: TextView, errorText: TextView, errorMessage: String) {
        button.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(errorText, errorMessage, resources.getColor(R.color.colorEditTextErrorLine, null))
        // 非アクティブにする
        inputField.setErrorState()
    }

    /**
     * The gender variant has no InputField, so only the title and the message change.
     */
    private fun showGenderError(button: TextView, errorText: TextView, errorMessage: String) {
        button.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        showErrorText(errorText, errorMessage, resources.getColor(R.color.colorEditTextErrorLine, null))
    }

    /**
     * Female is set from !maleSelected rather than femaleSelected. The two agree because this runs
     * only after a click has made exactly one flag true.
     */
    private fun updateGenderSelection() {
        maleRadioButtonTextCell.setCheckedState(maleSelected, true)
        femaleRadioButtonTextCell.setCheckedState(!maleSelected, true)
    }

    /**
     * Called from both watchers and from showValidField; null or empty text picks the empty style,
     * anything else the filled style.
     */
    private fun refreshFieldState(inputField: InputField) {
        val currentText = inputField.text
        if (currentText.isNullOrEmpty()) {
            inputField.applyEmptyStyle()
        } else {
            inputField.applyFilledStyle()
        }
    }

    /**
     * Not private. Shows the message in the given colour and makes the label visible.
     */
    fun showErrorText(errorTextView: TextView, errorMessage: String, textColor: Int) {
        errorTextView.setVisibility(View.VISIBLE)
        errorTextView.setText(errorMessage)
        errorTextView.setTextColor(textColor)
    }

    /**
     * 入力欄ごとの見た目を入力の有無に合わせて更新する。
     */
    private inner class FieldStateWatcher(private val field: InputField) : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
        /**
         * Runs after the text is updated, following the anonymous watcher's onTextChanged for the
         * same edit.
         */
        override fun afterTextChanged(s: Editable) {
            refreshFieldState(field)
        }
    }

    /**
     * 登録結果を受け取る：成功したら認証コード入力画面へ、失敗したらメッセージを表示する。
     */
    private suspend fun ViewStateCollector(fragment: UserAccountRegistrationFragment) {
        // collect suspends for as long as the collecting coroutine runs. Loading shows the dialog,
        // and each result hides it.
        fragment.viewModel?.stateFlow?.collect { state ->
            when (state) {
                is jp.gartador.rakuen.omiseapp.viewmodel.UiState.Loading -> rootActivity.setLoadingDialog(true)
                is jp.gartador.rakuen.omiseapp.viewmodel.UiState.SuccessWithData -> {
                    rootActivity.setLoadingDialog(false)
                    // Only the signup result navigates; any other success data just closes the
                    // dialog.
                    if (state.data == "signup") {
                        callback.navigateTo(tag, "move_user_account_authentication", Bundle())
                    }
                }
                is jp.gartador.rakuen.omiseapp.viewmodel.UiState.Error -> {
                    rootActivity.setLoadingDialog(false)
                    // A null error shows an empty message, with an empty title and an OK button.
                    jp.gartador.rakuen.common.method.CommonMethod.showCenteredAlert(
                        rootActivity, "", state.error ?: "", getString(R.string.dialog_button_ok))
                }
                else -> {}
            }
        }
    }
}
