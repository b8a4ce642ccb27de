/*
 * Handles a password reset request. The user enters an email address and then gives either a
 * postal code or a date of birth, picked with two radio cells whose accordion panels expand one at
 * a time. Text watchers and the date picker keep each field's look and the send button's active
 * state in step with the input. On send, validation marks the first failing field in red; a valid
 * form becomes a JSON body passed to PasswordViewModel.resetPassword. The fragment collects the
 * view model's state to show a loading dialog, open the completion screen or show an error dialog.
 * A keyboard detector, created in onResume and released in onPause, sizes a spacer view that lifts
 * the content above the on-screen keyboard.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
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
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import io.sentry.android.core.SentryLogcatAdapter

import java.text.ParseException
import java.util.Date
import java.util.Locale

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.rakuen.fragment.ui.components.ExpandableView
import jp.gartador.rakuen.fragment.ui.components.InputField
import jp.gartador.rakuen.omiseapp.viewmodel.PasswordViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState

import kotlinx.coroutines.launch

import org.json.JSONObject

import app.storage.EmailValidator
import app.storage.KeyboardVisibilityDetector
import app.storage.setOnDebouncedClick

/**
 * Implements KeyboardVisibilityDetector.KeyboardListener so that onHeightChanged and
 * onVisibilityChanged receive keyboard callbacks while a detector is registered, which is between
 * onResume and onPause.
 */
class UserAccountPasswordResetFragment :
    AbstractCommonFragment(),
    KeyboardVisibilityDetector.KeyboardListener {
    /**
     * Hosting activity, assigned in onCreateView before any other member reads it. Dialogs,
     * styling, navigation, the loading indicator and the request's app id all go through it.
     */
    private lateinit var rootActivity: RootActivityImpl
    /**
     * Root of the inflated layout. onHeightChanged adds the keyboard spacer to it and rewrites its
     * constraints.
     */
    private var constraintLayout: ConstraintLayout? = null
    /**
     * Spacer sized to the keyboard height. It is created on the first positive height, kept at
     * zero height when the keyboard hides, and removed from its parent in onDestroy. It is null
     * while no spacer exists.
     */
    private var keyboardSpacer: LinearLayout? = null
    /**
     * Exists only from onResume to onPause, so keyboard callbacks stop while the screen is not in
     * the foreground.
     */
    private var keyboardHeightNotifier: KeyboardVisibilityDetector? = null

    private lateinit var contentsLayout: LinearLayout
    private lateinit var emailTitleText: TextView
    private lateinit var emailText: InputField
    private lateinit var emailCheckTextView: TextView
    /**
     * These cells act as the radio buttons, and their text views are the labels that setFieldValid
     * and setFieldError recolour for the postal code and date fields.
     */
    private lateinit var zipCodeRadioButtonTextCell: RadioButtonTextCell
    private lateinit var dateOfBirthRadioButtonTextCell: RadioButtonTextCell
    /**
     * Which verification option is chosen. markZipCodeSelected starts them as true/false, and each
     * click handler sets them to opposite values, so exactly one is true.
     */
    private var zipCodeSelected = false
    private var dateOfBirthSelected = false
    private lateinit var zipCodeExpandableView: ExpandableView
    private lateinit var dateOfBirthExpandableView: ExpandableView
    private lateinit var zipCodeText: InputField
    private lateinit var zipCodeCheckTextView: TextView
    private lateinit var dateOfBirthText: InputField
    private lateinit var dateOfBirthCheckTextView: TextView

    private lateinit var sendButton: Button
    private lateinit var backButton: Button

    // ViewModel
    private var viewModel: PasswordViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        this.tag = "UserAccountPasswordResetFragment"
        // Throws ClassCastException if the host is another activity type, and NullPointerException
        // if the fragment has no activity.
        rootActivity = (activity as RootActivityImpl?)!!

        // ViewModelFactory を使って ViewModelの初期化
        val factory =
            PasswordViewModel.ViewModelFactory(
                rootActivity,
            )
        // The provider is scoped to this fragment, so a recreated view gets the same
        // PasswordViewModel instance as long as the fragment lives.
        viewModel =
            ViewModelProvider(this, factory).get(
                PasswordViewModel::class.java,
            )

        val view = inflater.inflate(
            R.layout.fragment_user_account_password_reset,
            container, false
        )
        // Any earlier spacer belonged to a previous layout, so the reference is dropped before new
        // views are built.
        keyboardSpacer = null
        // Must run before setupViews, whose closing refreshExpandableViews call reads
        // zipCodeSelected to tick the postal code cell and expand its panel.
        markZipCodeSelected()
        setupViews(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // The spacer was added to constraintLayout in code rather than by the layout file, so it
        // is detached here by hand.
        if (keyboardSpacer != null) {
            (keyboardSpacer!!.parent as ViewGroup).removeView(keyboardSpacer)
            keyboardSpacer = null
        }
    }

    override fun onPause() {
        super.onPause()
        // viewModel.reset runs on every pause. The keyboard detector is then unhooked and dropped,
        // and onResume builds a fresh one.
        viewModel?.reset()
        if (this.keyboardHeightNotifier != null) {
            keyboardHeightNotifier!!.setListener(null)
            keyboardHeightNotifier = null
        }
    }

    override fun onResume() {
        super.onResume()
        rootActivity.initScreen()
        if (!(rootActivity.homeFragment == null)) {
            // A non-negative leftNavigation or rightNavigation value from the base class selects
            // that side's icon and click action (second argument 0 for left, 1 for right). A
            // negative value falls back to the fixed icon and listener states in the else
            // branches.
            if (this.leftNavigation >= 0) {
                rootActivity.homeFragment.setSideIcon(this.leftNavigation, 0)
                rootActivity.homeFragment.setSideClickAction(this.leftNavigation, 0)
            } else {
                rootActivity.homeFragment.setLeftIconState(1)
                rootActivity.homeFragment.setLeftClickListener(1)
            }

            if (this.rightNavigation >= 0) {
                rootActivity.homeFragment.setSideIcon(this.rightNavigation, 1)
                rootActivity.homeFragment.setSideClickAction(this.rightNavigation, 1)
            } else {
                rootActivity.homeFragment.setRightIconState(4)
                rootActivity.homeFragment.setRightClickListener(4)
            }

            rootActivity.setNavigationVisible(true)
        }
        // Hides the activity's content fragment while this screen is shown.
        if (!(rootActivity.contentFragment == null)) {
            rootActivity.setContentFragmentVisible(false)
        }

        // 仮想キーボードの表示を監視
        if (keyboardHeightNotifier == null) {
            // Created at most once per resume because of the null check. After listenForLayout it
            // reports to this fragment through onHeightChanged and onVisibilityChanged.
            keyboardHeightNotifier = KeyboardVisibilityDetector(rootActivity)
            keyboardHeightNotifier!!.setListener(this)
            keyboardHeightNotifier!!.listenForLayout()
        }
    }

    // ViewModel の状態を CREATED 以上の間収集する
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Collection runs in the view lifecycle's scope, so it is cancelled when the view is
        // destroyed and started again for a new view.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Loading shows the activity's loading dialog. Completed opens the completion
                // screen first and then hides the dialog. Error hides it and shows a dialog. Any
                // other state is ignored.
                viewModel?.state?.collect { state ->
                    when (state) {
                        is UiState.Loading -> {
                            rootActivity.setLoadingDialog(true)
                        }
                        is UiState.Completed -> {
                            navigateToCompleteScreen()
                            rootActivity.setLoadingDialog(false)
                        }
                        is UiState.Error -> {
                            rootActivity.setLoadingDialog(false)
                            // The error payload is cast to String. The exact text "403" gets the
                            // dedicated authentication dialog; any other text is shown as the
                            // message of a generic alert with an empty title.
                            val errorMsg = state.error as String
                            if (errorMsg == "403") {
                                val title = getString(R.string.dialog_error_title)
                                // Centres the title by spanning the whole string with a centre
                                // alignment span.
                                val spannableString = SpannableString(title)
                                spannableString.setSpan(
                                    AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                    0,
                                    spannableString.length,
                                    0,
                                )
                                val dialog =
                                    AlertDialog
                                        .Builder(rootActivity)
                                        .setTitle(spannableString)
                                        .setMessage(
                                            getString(R.string.error_login_authentication),
                                        ).setPositiveButton(
                                            getString(R.string.dialog_button_ok),
                                        ) { di, i ->
                                            onErrorDialogOk(di, i)
                                        }.show()
                                // With cancel turned off, the back key and outside taps do not
                                // close the dialog. Pressing OK pops this screen off the back
                                // stack through onErrorDialogOk.
                                dialog.setCancelable(false)
                            } else {
                                CommonMethod.showCenteredAlert(
                                    rootActivity,
                                    "",
                                    errorMsg,
                                    getString(R.string.dialog_button_ok),
                                )
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Builds the three input fields in code, each followed by a hidden check TextView for its
     * error text. It then wires the radio cells, accordions and buttons, and finally applies the
     * starting selection.
     */
    private fun setupViews(view: View) {
        constraintLayout = view.findViewById<View>(R.id.password_reset_constraintLayout) as ConstraintLayout
        contentsLayout = view.findViewById<View>(R.id.contents_linearLayout) as LinearLayout
        // メールアドレス
        emailTitleText = view.findViewById<View>(R.id.email_input_title_textView) as TextView
        val emailInputLayout = view.findViewById<View>(R.id.password_reset_email_input_linearLayout) as LinearLayout
        emailText = jp.gartador.rakuen.fragment.ui.components.TextFieldStyles.createEmailField(rootActivity)
        emailInputLayout.addView(emailText, jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory.create(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            0f,
            20f,
            0f,
            0f
        ))
        // The first watcher clears the email error styling on every keystroke. The second
        // re-evaluates the send button once the edit has been applied.
        emailText.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    setFieldValid(emailText, emailTitleText, emailCheckTextView)
                }
            },
        )
        emailText.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        updateSendButtonState()
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {}
            },
        )
        // メールアドレス チェックマーク
        emailCheckTextView = TextView(context)
        emailCheckTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            15f,
        )
        emailCheckTextView.setGravity(Gravity.START)
        emailInputLayout.addView(emailCheckTextView, jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory.create(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            0f,
            5f,
            0f,
            0f
        ))
        // Stays hidden until setFieldError shows it through setErrorText; setFieldValid hides it
        // again.
        emailCheckTextView.visibility = View.GONE
        // 郵便番号ラジオボタン
        zipCodeRadioButtonTextCell = view.findViewById<View>(R.id.zip_code_radioButton) as RadioButtonTextCell
        val hintColor = jp.gartador.rakuen.fragment.ui.components.TextFieldStyles.getPlaceholderColorHex(rootActivity)
        val activeColor = jp.gartador.rakuen.fragment.ui.components.TextFieldStyles.getActiveColorHex(rootActivity)
        // Gives the cell the placeholder and active colours from TextFieldStyles for its two
        // states, sharing the look of the text fields.
        zipCodeRadioButtonTextCell.setStateLabels(hintColor, activeColor)
        zipCodeRadioButtonTextCell.setText(getString(R.string.register_zip_code_text))
        zipCodeRadioButtonTextCell.setMultiline(true)
        zipCodeRadioButtonTextCell.setOnClickListener{ v ->
            onZipCodeCellClick(v)
        }
        // 郵便番号
        val zipCodeInputLayout = view.findViewById<View>(R.id.zip_code_input_text_linearLayout) as LinearLayout
        zipCodeText = jp.gartador.rakuen.fragment.ui.components.TextFieldStyles.createZipCodeField(rootActivity)
        zipCodeInputLayout.addView(zipCodeText, jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory.create(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            0f,
            0f,
            0f,
            0f
        ))
        zipCodeText.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // For this field the label turned black or red is the radio cell's text view,
                    // not a separate title.
                    setFieldValid(zipCodeText, zipCodeRadioButtonTextCell.getText(), zipCodeCheckTextView)
                }
            },
        )
        zipCodeText.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        updateSendButtonState()
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {}
            },
        )
        // 郵便番号 チェックマーク
        zipCodeCheckTextView = TextView(context)
        zipCodeCheckTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            15f,
        )
        zipCodeCheckTextView.setGravity(Gravity.START)
        zipCodeInputLayout.addView(zipCodeCheckTextView, jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory.create(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            0f,
            5f,
            0f,
            0f
        ))
        zipCodeCheckTextView.visibility = View.GONE
        // 誕生日ラジオボタン
        dateOfBirthRadioButtonTextCell = view.findViewById<View>(R.id.date_of_birth_radioButton) as RadioButtonTextCell
        dateOfBirthRadioButtonTextCell.setStateLabels(
            jp.gartador.rakuen.fragment.ui.components.TextFieldStyles.getPlaceholderColorHex(rootActivity),
            jp.gartador.rakuen.fragment.ui.components.TextFieldStyles.getActiveColorHex(rootActivity),
        )
        dateOfBirthRadioButtonTextCell.setText(getString(R.string.register_date_of_birth_text))
        dateOfBirthRadioButtonTextCell.setMultiline(true)
        dateOfBirthRadioButtonTextCell.setOnClickListener{ v ->
            onDateOfBirthCellClick(v)
        }
        // 郵便番号アコーディオン
        zipCodeExpandableView = view.findViewById<View>(R.id.zip_code_expandableView) as ExpandableView
        // Expansion progress is ignored here; the panels change only through expand and collapse
        // in refreshExpandableViews.
        zipCodeExpandableView.setOnExpansionUpdateListener(object : ExpandableView.ExpandableViewListener {
            override fun onExpansionUpdate(
                expansionFraction: Float,
                state: Int,
            ) {
            }
        })
        // 誕生日アコーディオン
        dateOfBirthExpandableView = view.findViewById<View>(R.id.date_of_birth_expandableView) as ExpandableView
        dateOfBirthExpandableView.setOnExpansionUpdateListener(object : ExpandableView.ExpandableViewListener {
            override fun onExpansionUpdate(
                expansionFraction: Float,
                state: Int,
            ) {
            }
        })
        // 誕生日
        val dateOfBirthInputLayout = view.findViewById<View>(R.id.date_of_birth_input_text_linearLayout) as LinearLayout
        // The resource string is passed to the date field's factory. showDatePicker parses
        // existing text with its own fixed pattern, not this string.
        val mask = resources.getString(R.string.register_date_format_text)
        dateOfBirthText = jp.gartador.rakuen.fragment.ui.components.TextFieldStyles.createInputField(rootActivity, mask, showUnderline = false, showDrawableRight = false)
        dateOfBirthInputLayout.addView(dateOfBirthText, jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory.create(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            0f,
            0f,
            0f,
            0f
        ))
        // Tapping the field opens the picker. This field has no text watcher, so onDateSet
        // refreshes styling and the send button itself.
        dateOfBirthText.setOnClickListener{ v ->
            showDatePicker(v)
        }
        // 誕生日 チェックマーク
        dateOfBirthCheckTextView = TextView(context)
        dateOfBirthCheckTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            15f,
        )
        dateOfBirthCheckTextView.setGravity(Gravity.START)
        dateOfBirthInputLayout.addView(dateOfBirthCheckTextView, jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory.create(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
            0f,
            5f,
            0f,
            0f
        ))
        dateOfBirthCheckTextView.visibility = View.GONE
        // 送信ボタン
        sendButton = view.findViewById<View>(R.id.do_send_button) as Button
        // The body runs only when validateInputs passes. A failed check leaves the first bad field
        // marked and sends nothing.
        sendButton.setOnDebouncedClick(
            activity,
        ) {
            if (validateInputs()) {
                val jsonObject = JSONObject()
                jsonObject.put("app_id", rootActivity.container_app_id)
                jsonObject.put("email", emailText.text.toString())
                // 郵便番号か誕生日かは択一のため郵便番号の入力を優先
                val zipCodeLength = zipCodeText.text.toString().length
                // Example: with the postal code chosen and 1234567 typed, the body holds app_id,
                // email and zip_code. With date of birth chosen, it holds birthday in onDateSet's
                // form, such as 1990/3/5.
                if (zipCodeSelected && zipCodeLength > 0) {
                    jsonObject.put("zip_code", zipCodeText.text.toString())
                } else if (dateOfBirthSelected && dateOfBirthText.text.toString().isNotEmpty()) {
                    jsonObject.put("birthday", dateOfBirthText.text.toString())
                }
                // The view model receives the app id, the member id and the JSON string. Progress
                // comes back through the state flow collected in onViewCreated.
                viewModel?.resetPassword(
                    rootActivity.container_app_id,
                    RootActivityImpl.memberInfo.memberId,
                    jsonObject.toString(),
                )
            }
        }
        // 戻るボタン
        backButton = view.findViewById<View>(R.id.back_button) as Button
        // Back simply pops this fragment off the activity's back stack.
        backButton.setOnDebouncedClick(
            activity,
        ) { rootActivity.supportFragmentManager.popBackStack() }
        // Applies the starting selection from markZipCodeSelected: it ticks the cells, sets the
        // panels and gives the send button its first state.
        refreshExpandableViews()
    }

    /**
     * Starts the spinner at the date already in the field. It falls back to today when the field
     * is empty or its text does not parse.
     */
    private fun showDatePicker(view: View) {
        val calendar = Calendar.getInstance()
        var year = calendar[Calendar.YEAR]
        var month = calendar[Calendar.MONTH]
        var day = calendar[Calendar.DAY_OF_MONTH]
        val editText = view as EditText
        if (editText.text.toString() != "") {
            val sdf =
                SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
            try {
                val date: Date = sdf.parse(editText.text.toString())
                calendar.time = date
            } catch (e: ParseException) {
                // On a parse failure the calendar keeps today's date, so the year, month and day
                // read below fall back to today.
                SentryLogcatAdapter.e(tag, "ParseException occurred:", e)
            }
            year = calendar[Calendar.YEAR]
            month = calendar[Calendar.MONTH]
            day = calendar[Calendar.DAY_OF_MONTH]
        }

        // DatePickerDialog
        val newCalendar = Calendar.getInstance()
        val datePickerDialog =
            DatePickerDialog(
                rootActivity,
                AlertDialog.THEME_HOLO_LIGHT,
                null,
                year,
                month,
                day,
            )
        // The upper bound is the moment the dialog opens, so no future date can be picked.
        datePickerDialog.datePicker.maxDate = newCalendar.timeInMillis
        datePickerDialog.setTitle("")
        datePickerDialog.datePicker.calendarViewShown = false
        // The listener is attached after construction, in place of the null passed to the
        // constructor.
        datePickerDialog.setOnDateSetListener{ datePicker, year, month, day -> this.onDateSet(datePicker, year, month, day) }
        datePickerDialog.show()
    }

    private fun onDateSet(
        datePicker: DatePicker,
        year: Int,
        month: Int,
        day: Int,
    ) {
        // The picker's month is zero-based, hence the +1, and no zero padding is added. Example: 5
        // March 1990 arrives as (1990, 2, 5) and is stored as 1990/3/5.
        val dateStr = String.format("%s/%s/%s", year, month + 1, day)
        dateOfBirthText.setText(dateStr)
        val text = dateOfBirthRadioButtonTextCell.getText()
        setFieldValid(dateOfBirthText, text, dateOfBirthCheckTextView)
        updateSendButtonState()
    }

    /**
     * A tap on the cell that is already chosen is ignored. Otherwise the flags switch to the
     * postal code, and the panels and send button are refreshed.
     */
    private fun onZipCodeCellClick(v: View) {
        if (zipCodeSelected) {
            return
        }
        v as RadioButtonTextCell
        zipCodeSelected = true
        dateOfBirthSelected = false
        refreshExpandableViews()
    }

    private fun onDateOfBirthCellClick(v: View) {
        // zipCodeSelected being false means date of birth is already chosen, so the tap is
        // ignored.
        if (!zipCodeSelected) {
            return
        }
        v as RadioButtonTextCell
        zipCodeSelected = false
        dateOfBirthSelected = true
        refreshExpandableViews()
    }

    /**
     * Only sets the flag, because it runs before the views exist. refreshExpandableViews applies
     * it to the UI later.
     */
    private fun markZipCodeSelected() {
        zipCodeSelected = true
    }

    // 入力エリア色戻し
    private fun setFieldValid(
        editText: InputField,
        titleValue: TextView,
        checkTextValue: TextView,
    ) {
        // The icon style follows whether the field has text, the label goes back to black and the
        // error text is hidden.
        updateFieldIcon(editText)
        titleValue.setTextColor(resources.getColor(R.color.colorBlack, null))
        checkTextValue.visibility = View.GONE
    }

    // 入力エリア赤表示
    private fun setFieldError(
        editText: InputField,
        titleValue: TextView,
        checkTextValue: TextView,
        errorText: String,
    ) {
        // The label and the error message share the error line colour, and the field is switched
        // into its own error state.
        titleValue.setTextColor(resources.getColor(R.color.colorEditTextErrorLine, null))
        setErrorText(checkTextValue, errorText, resources.getColor(R.color.colorEditTextErrorLine, null))
        editText.setErrorState()
    }

    private fun navigateToCompleteScreen() {
        val nextProp = Bundle()
        // LEFT_NAVI_HIDE is the negation of networkReceiver(), while BACK_SETTINGS takes its value
        // directly. COMPLETE_TYPE is passed as 2.
        nextProp.putBoolean("LEFT_NAVI_HIDE", !rootActivity.networkReceiver())
        // 「設定画面へ戻る」ボタンタップ時の動作指定
        nextProp.putBoolean("BACK_SETTINGS", rootActivity.networkReceiver())
        // 完了画面のタイプ
        nextProp.putInt("COMPLETE_TYPE", 2)
        // Navigation goes through the base class callback, keyed by this fragment's tag and the
        // route name.
        callback.navigateTo(tag, "move_user_account_change_complete", nextProp)
    }

    /**
     * Net rule: the button is active when the email is filled and the field of the chosen option
     * is filled. Example: postal code chosen, email filled, postal code empty, date filled. The
     * first test fails and the second passes, but zipCodeSelected is true, so the button is
     * deactivated.
     */
    private fun updateSendButtonState() {
        val isEmailAndZipCodeNotEmpty = isEmailNotEmpty() and isZipCodeNotEmpty()
        if (isEmailAndZipCodeNotEmpty) {
            if (!zipCodeSelected) {
                if (dateOfBirthText.text.toString().isEmpty()) {
                    deactivateSendButton()
                } else if (zipCodeSelected) {
                    deactivateSendButton()
                } else {
                    activateSendButton()
                }
            } else {
                activateSendButton()
            }
        } else {
            if (isEmailNotEmpty() and isDateOfBirthNotEmpty()) {
                if (!zipCodeSelected) {
                    activateSendButton()
                } else {
                    deactivateSendButton()
                }
            } else {
                deactivateSendButton()
            }
        }
    }

    private fun deactivateSendButton() {
        // This path uses the inactive drawable, grey text and no clicks. activateSendButton
        // restores the look through TextFieldStyles and turns clicks back on.
        sendButton.background = ContextCompat.getDrawable(rootActivity, R.drawable.round_delete_button_nonactive)
        sendButton.setTextColor(Color.parseColor("#A2A2A2"))
        sendButton.isClickable = false
    }

    private fun activateSendButton() {
        jp.gartador.rakuen.fragment.ui.components.TextFieldStyles.applyDeleteButtonStyle(rootActivity, sendButton)
        sendButton.isClickable = true
    }

    /**
     * TextUtils.isEmpty counts both null and zero-length text as empty.
     */
    private fun isZipCodeNotEmpty(): Boolean = !TextUtils.isEmpty(zipCodeText.getText())

    private fun isDateOfBirthNotEmpty(): Boolean = !TextUtils.isEmpty(dateOfBirthText.getText())

    private fun isEmailNotEmpty(): Boolean = !TextUtils.isEmpty(emailText.getText())

    /**
     * Checks the email first, then only the chosen option's field. It returns false at the first
     * failure after marking that field red, and fields that pass are reset to their normal look.
     */
    private fun validateInputs(): Boolean {
        val validator = EmailValidator
        if (!validator.isValidEmail(emailText.text.toString())) {
            setFieldError(
                emailText,
                emailTitleText,
                emailCheckTextView,
                getString(R.string.error_validation_email),
            )
            return false
        }
        setFieldValid(
            emailText,
            emailTitleText,
            emailCheckTextView,
        )

        if (zipCodeSelected) {
            // The send button only needed non-empty text. Here the postal code must also pass
            // isZipCodeLength with length argument 7, or sending is blocked.
            if (!validator.isZipCodeLength(zipCodeText.text.toString(), 7)) {
                setFieldError(
                    zipCodeText,
                    zipCodeRadioButtonTextCell.getText(),
                    zipCodeCheckTextView,
                    getString(R.string.error_validation_zip_code),
                )
                return false
            }
            setFieldValid(
                zipCodeText,
                zipCodeRadioButtonTextCell.getText(),
                zipCodeCheckTextView,
            )
        } else {
            if (dateOfBirthSelected) {
                // The date of birth only has to be present; its form comes from the picker.
                if (!this.isDateOfBirthNotEmpty()) {
                    setFieldError(
                        dateOfBirthText,
                        dateOfBirthRadioButtonTextCell.getText(),
                        dateOfBirthCheckTextView,
                        getString(R.string.error_validation_require_birthday),
                    )
                    return false
                }
                setFieldValid(
                    dateOfBirthText,
                    dateOfBirthRadioButtonTextCell.getText(),
                    dateOfBirthCheckTextView,
                )
            }
        }
        return true
    }

    /**
     * Picks the empty or filled style from whether the field has text now; null counts as empty.
     */
    private fun updateFieldIcon(inputField: InputField) {
        val text = inputField.getText()
        if (text.isNullOrEmpty()) {
            inputField.applyEmptyStyle()
        } else {
            inputField.applyFilledStyle()
        }
    }

    /**
     * Maps zipCodeSelected onto the UI. The date cell is ticked as its negation, one panel expands
     * while the other collapses, and the send button is re-evaluated because the required field
     * changed.
     */
    private fun refreshExpandableViews() {
        zipCodeRadioButtonTextCell.setCheckedState(zipCodeSelected, true)
        dateOfBirthRadioButtonTextCell.setCheckedState(!zipCodeSelected, true)
        if (zipCodeSelected) {
            zipCodeExpandableView.expand()
            dateOfBirthExpandableView.collapse()
        } else {
            zipCodeExpandableView.collapse()
            dateOfBirthExpandableView.expand()
        }
        updateSendButtonState()
    }

    /**
     * Called by setFieldError for all three check views: it makes the view visible with the
     * message, and the third argument is the text colour.
     */
    fun setErrorText(
        textView: TextView,
        errorText: String,
        emailCheckTextViewRed: Int,
    ) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(emailCheckTextViewRed)
    }

    private fun onErrorDialogOk(
        di: DialogInterface,
        i: Int,
    ) {
        // OK on the 403 dialog leaves this screen by popping the back stack.
        rootActivity.supportFragmentManager.popBackStack()
    }

    override fun onHeightChanged(
        height: Int,
        orientation: Int,
    ) {
        "onNotifyKeyboardHeightChanged in pixels: $height"
        // height goes straight into layout params, so it is in pixels. Zero or less means the
        // keyboard is gone.
        if (height > 0) {
            // First positive height: a spacer is created, its bottom pinned to the parent's bottom
            // and the contents' bottom pinned to its top, so the contents end above the keyboard.
            // Example: a 900 px keyboard gives a 900 px spacer under the contents.
            if (keyboardSpacer == null) {
                val params = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    height
                )
                val spacer = android.widget.LinearLayout(rootActivity)
                spacer.orientation = android.widget.LinearLayout.VERTICAL
                spacer.layoutParams = params
                spacer.id = android.view.View.generateViewId()
                constraintLayout?.addView(spacer)

                val cons = androidx.constraintlayout.widget.ConstraintSet()
                // Cloning copies the current constraints, so only the two connections below change
                // when applyTo writes them back.
                cons.clone(constraintLayout)
                cons.connect(spacer.id, androidx.constraintlayout.widget.ConstraintSet.BOTTOM, androidx.constraintlayout.widget.ConstraintSet.PARENT_ID, androidx.constraintlayout.widget.ConstraintSet.BOTTOM)
                cons.connect(
                    jp.gartador.rakuen.R.id.contents_linearLayout,
                    androidx.constraintlayout.widget.ConstraintSet.BOTTOM,
                    spacer.id,
                    androidx.constraintlayout.widget.ConstraintSet.TOP
                )
                cons.applyTo(constraintLayout)
                keyboardSpacer = spacer
            } else {
                // Later heights only resize the existing spacer. Reassigning layoutParams makes
                // the view lay out again.
                val params = keyboardSpacer!!.layoutParams
                params.height = height
                keyboardSpacer!!.layoutParams = params
            }
        } else {
            // The spacer is shrunk to zero but kept, so the next positive height reuses it instead
            // of adding another.
            if (keyboardSpacer != null) {
                val params = keyboardSpacer!!.layoutParams
                params.height = 0
                keyboardSpacer!!.layoutParams = params
            }
        }
    }

    /**
     * When the keyboard hides, focus is requested for the root layout so that it can move off the
     * field that was being edited.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        if (!isVisible) {
            constraintLayout?.requestFocus()
        }
    }
}
