/*
 * Lets a signed-in member edit their profile: name, name kana, gender, birthday, address, zip code
 * and phone number. It fetches the profile through UserProfileViewModel, fills the fields whenever
 * the view model's state emits, and sends the edited values back as a JSON body. Some rules come
 * from the first userPropertyColumns entry of the activity's appConfig: whether gender, birthday,
 * address and tel are required, which sets both the marker images and validation. Text watchers
 * clear error styling and recompute whether the register button is enabled on every change.
 * buildProfileJson repeats the checks at submit time and shows the first error it finds. A
 * keyboard height detector drives a spacer view that keeps the buttons above the soft keyboard.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.icu.text.DateFormat
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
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
import jp.gartador.rakuen.fragment.ui.cells.RadioButtonTextCell
import jp.gartador.rakuen.fragment.ui.components.InputField
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.omiseapp.viewmodel.UserProfileViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.storage.EmailValidator
import app.storage.KeyboardVisibilityDetector
import app.storage.setOnDebouncedClick

/**
 * Builds most input fields in code inside containers from fragment_user_account_edit, rather than
 * declaring them in the layout. Also acts as the KeyboardListener for its own
 * KeyboardVisibilityDetector. Each field has an InputField, a title TextView that turns red on
 * error, and a check TextView that is created in code and stays GONE until an error message is
 * shown.
 */
class UserAccountEditFragment : AbstractCommonFragment(), KeyboardVisibilityDetector.KeyboardListener {

    // Views: Name
    private lateinit var nameTitleText: TextView
    /**
     * Created in setupNameInput. It shares nameTitleText and nameCheckTextView with firstNameText,
     * so an error on either name field uses the same title and message views.
     */
    private lateinit var lastNameText: InputField
    private lateinit var firstNameText: InputField
    private lateinit var nameCheckTextView: TextView

    // Views: Name Kana
    private lateinit var nameKanaTitleText: TextView
    /**
     * Shares nameKanaTitleText and nameKanaCheckTextView with firstNameKanaText. Clearing the
     * error on one kana field hides the message raised for the other.
     */
    private lateinit var lastNameKanaText: InputField
    private lateinit var firstNameKanaText: InputField
    private lateinit var nameKanaCheckTextView: TextView

    // Views: Gender
    private lateinit var genderTitleText: TextView
    private lateinit var isRequiredGenderImageView: ImageView
    private lateinit var maleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var femaleRadioButtonTextCell: RadioButtonTextCell
    private lateinit var genderCheckTextView: TextView
    /**
     * isMale and isFemale together form the gender choice. onMaleSelected, onFemaleSelected and
     * populateFields set them. isGenderSelected and buildProfileJson read them, and
     * buildProfileJson maps male to "1", female to "2" and neither to "0".
     */
    private var isMale: Boolean = false
    private var isFemale: Boolean = false

    // Views: Birthday
    private lateinit var dateOfBirthTitleText: TextView
    private lateinit var isRequiredBirthdayImageView: ImageView
    private lateinit var dateOfBirthText: InputField
    private lateinit var dateOfBirthCheckTextView: TextView

    // Views: Zip code
    private lateinit var zipCodeTitleText: TextView
    private lateinit var zipCodeText: InputField
    private lateinit var zipCodeCheckTextView: TextView

    // Views: Prefectures
    private lateinit var prefecturesCodeTitleText: TextView
    private lateinit var isRequiredPrefecturesCodeImageView: ImageView
    private lateinit var prefecturesCodeText: InputField
    private lateinit var prefecturesCodeCheckTextView: TextView

    // Views: Address city
    private lateinit var addressCityTitleText: TextView
    private lateinit var isRequiredAddressCityImageView: ImageView
    private lateinit var addressCityText: InputField
    private lateinit var addressCityCheckTextView: TextView

    // Views: Address street
    private lateinit var addressStreetTitleText: TextView
    private lateinit var isRequiredAddressStreetImageView: ImageView
    private lateinit var addressStreetText: InputField
    private lateinit var addressStreetCheckTextView: TextView

    // Views: Address building
    private lateinit var addressBuildingTitleText: TextView
    private lateinit var isRequiredAddressBuildingImageView: ImageView
    private lateinit var addressBuildingText: InputField
    private lateinit var addressBuildingCheckTextView: TextView

    // Views: Tel
    private lateinit var telTitleText: TextView
    private lateinit var isRequiredTelImageView: ImageView
    private lateinit var telText: InputField
    private lateinit var telCheckTextView: TextView

    // Views: Buttons
    private lateinit var registerButton: Button
    private lateinit var backButton: Button

    /**
     * Set in onCreateView from a ViewModelProvider scoped to this fragment. It stays null until
     * then, which is why every use goes through a safe call.
     */
    internal var viewModel: UserProfileViewModel? = null

    /**
     * The root ConstraintLayout of the inflated view. onHeightChanged adds the keyboard spacer to
     * it, and onVisibilityChanged moves focus to it.
     */
    private var registerConstraintLayout: ConstraintLayout? = null
    /**
     * The spacer that onHeightChanged creates the first time the keyboard has a positive height.
     * It is kept so later height changes only resize it, and onDestroy detaches it from its
     * parent.
     */
    private var keyboardSpacerLayout: LinearLayout? = null

    // Keyboard getting height
    private var keyboardHeightProvider: KeyboardVisibilityDetector? = null

    // Activity
    internal lateinit var rootActivity: RootActivityImpl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Makes the check view visible with the given message and colour. showFieldError and
     * showGenderError both pass colorEditTextErrorLine, so every message shown here uses the same
     * colour as the red title.
     */
    fun showErrorText(textView: TextView, errorText: String, color: Int) {
        textView.visibility = View.VISIBLE
        textView.text = errorText
        textView.setTextColor(color)
    }

    /**
     * Wires the view model, starts the profile fetch and builds the views. The fields are filled
     * later, from onViewCreated's collector, not here.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Also serves as the tag for the Sentry log written when showDatePicker fails to parse the
        // birthday text.
        this.tag = "UserAccountEditFragment"

        // Throws ClassCastException if the fragment is attached to any other activity. Everything
        // after this line, and the header setup in onResume, relies on RootActivityImpl members.
        rootActivity = activity as RootActivityImpl

        // ViewModel
        val vm = ViewModelProvider(
            this,
            UserProfileViewModel.UserProfileFactory(rootActivity)
        ).get(UserProfileViewModel::class.java)
        // A view model kept across a recreation lets go of the destroyed activity.
        vm.activity = rootActivity
        this.viewModel = vm
        // Starts loading the profile for the current app container and member. The result comes
        // back through the view model's state flow collected in onViewCreated, and populateFields
        // then reads viewModel.profile. Within this file, fetchProfile is called only here, so
        // resuming the screen does not fetch again.
        vm.fetchProfile(rootActivity.container_app_id, RootActivityImpl.memberInfo.memberId)

        // Inflate
        val view = inflater.inflate(R.layout.fragment_user_account_edit, container, false)
        // A freshly inflated view has no spacer. Resetting the reference makes the next positive
        // keyboard height build a new spacer in this view's ConstraintLayout, instead of resizing
        // one that belongs to an earlier view hierarchy.
        keyboardSpacerLayout = null

        // Must run before any profile data arrives, because populateFields and
        // updateRegisterButtonState write to lateinit fields that only setupViews assigns.
        setupViews(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The collector is scoped to the view lifecycle, so it is cancelled with the view. It
        // restarts if the view lifecycle drops below CREATED and comes back.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // Every emission refills all fields from viewModel.profile and ignores the emitted
                // value itself. Any later emission therefore overwrites whatever the user has
                // typed since the last fill.
                viewModel?.state?.collect {
                    populateFields()
                }
            }
        }
    }

    /**
     * The spacer is removed only when it still has a parent. A spacer that was never attached, or
     * already detached, is just released. Both paths leave keyboardSpacerLayout null.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (keyboardSpacerLayout != null) {
            if (keyboardSpacerLayout!!.parent == null) {
                keyboardSpacerLayout = null
            } else {
                val viewParent = keyboardSpacerLayout!!.parent
                (viewParent as ViewGroup).removeView(keyboardSpacerLayout)
                keyboardSpacerLayout = null
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Resets the view model before keyboard monitoring stops, and does so on every pause, not
        // only when the screen closes.
        viewModel?.reset()
        // Stop surveillance of keyboard
        if (keyboardHeightProvider != null) {
            // Clears the listener before dropping the detector so it stops calling onHeightChanged
            // and onVisibilityChanged on this fragment. onResume builds a new detector because
            // this reference is nulled here.
            keyboardHeightProvider!!.setListener(null)
            keyboardHeightProvider = null
        }
    }

    override fun onResume() {
        super.onResume()
        // The header setup that follows is skipped when homeFragment is null. Navigation
        // visibility is set only inside that branch as well.
        rootActivity.clearPendingFlag()
        // Header
        if (rootActivity.homeFragment != null) {
            // Passes fixed state values to the home header: the same number is used for the icon
            // state and the click listener on each side.
            rootActivity.homeFragment
                .setLeftIconState(1)
            rootActivity.homeFragment
                .setLeftClickListener(1)
            rootActivity.homeFragment
                .setRightIconState(4)
            rootActivity.homeFragment
                .setRightClickListener(4)
            rootActivity.setNavigationVisible(true)
        }
        // Tab navigation
        if (rootActivity.contentFragment != null) {
            // Hides the activity's content fragment while this screen is shown.
            rootActivity.setContentFragmentVisible(false)
        }

        // Start monitoring keyboard height
        if (keyboardHeightProvider == null) {
            // A new detector is created on each resume, because onPause discards the previous one.
            // The null check keeps a second resume without a pause from attaching two listeners.
            val provider = KeyboardVisibilityDetector(rootActivity)
            keyboardHeightProvider = provider
            provider.setListener(this)
            // Height and visibility callbacks reach onHeightChanged and onVisibilityChanged only
            // after this call starts layout monitoring.
            provider.listenForLayout()
        }
    }

    /**
     * Calls the per-field setup methods in screen order, then wires the buttons. The final
     * updateRegisterButtonState call must come last because it reads every input field and the
     * gender flags.
     */
    private fun setupViews(view: View) {
        registerConstraintLayout =
            view.findViewById(R.id.register_constraintLayout)

        // Name
        setupNameInput(view)
        // Name Kana
        setupNameKanaInput(view)
        // Gender
        setupGenderInput(view)
        // Date of birth
        setupBirthdayInput(view)
        // Zip code
        setupZipCodeInput(view)
        // Prefecture
        setupPrefecturesInput(view)
        // Address city
        setupAddressCityInput(view)
        // Address street
        setupAddressStreetInput(view)
        // Address building
        setupAddressBuildingInput(view)
        // Tel
        setupTelInput(view)

        // Register
        registerButton = view.findViewById(R.id.do_register_button)
        // A debounced click, so rapid repeat taps do not send duplicate updates. buildProfileJson
        // returns null after showing the first validation error, and the lambda then returns
        // without sending anything.
        registerButton.setOnDebouncedClick(activity) {
            val profileObj = buildProfileJson() ?: return@setOnDebouncedClick

            // The server body wraps the field map under a single "profile" key. For example,
            // {"profile":{"last_name":"...","first_name":"...","zip_code":"...",...}}.
            val body = JSONObject()
            body.put("profile", profileObj)

            // Sends the update for the same app container and member id that onCreateView used for
            // the fetch.
            viewModel?.updateProfile(rootActivity.container_app_id, RootActivityImpl.memberInfo.memberId, body.toString())
        }

        // Back
        backButton = view.findViewById(R.id.back_button)
        backButton.setOnDebouncedClick(activity) {
            // Pops the fragment back stack, so no edits are saved on this path.
            rootActivity.supportFragmentManager.popBackStack()
        }

        // Initial button state
        updateRegisterButtonState()
    }

    /**
     * Builds the last and first name fields in code and adds them to their containers. Each field
     * gets two watchers: one clears the shared error state on any change, the other refreshes the
     * register button after the change. The shared check view is created at the end of this
     * method, which is safe because the watchers only fire on later text changes.
     */
    private fun setupNameInput(view: View) {
        nameTitleText = view.findViewById(R.id.name_input_title_textView)

        var mLayout: LinearLayout? =
            view.findViewById(R.id.last_name_input_linearLayout)
        // Uses the same factory call as firstNameText. The kana fields pass true as the last
        // argument where these pass false.
        lastNameText = TextFieldStyles.createKanaField(rootActivity, 10, false)
        lastNameText.hint =
            rootActivity.resources.getString(R.string.change_customer_last_name_text)
        mLayout!!.addView(
            lastNameText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 20f, 7f, 0f
            )
        )
        // Runs on every keystroke and also when populateFields calls setText. Filling the form
        // from the profile therefore also clears any shown name error.
        lastNameText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                clearFieldError(lastNameText, nameTitleText, nameCheckTextView)
            }
        })

        // The null check guards the nullable callback argument. In practice the button state is
        // recomputed after each edit of this field.
        lastNameText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null) {
                    updateRegisterButtonState()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        mLayout = view.findViewById(R.id.first_name_input_linearLayout)
        firstNameText = TextFieldStyles.createKanaField(rootActivity, 10, false)
        firstNameText.hint =
            rootActivity.resources.getString(R.string.change_customer_first_name_text)
        mLayout!!.addView(
            firstNameText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 7f, 20f, 0f, 0f
            )
        )
        firstNameText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                clearFieldError(firstNameText, nameTitleText, nameCheckTextView)
            }
        })

        firstNameText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null) {
                    updateRegisterButtonState()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        // The check view is appended to the name container below both name inputs, so one message
        // line serves both fields.
        mLayout = view.findViewById(R.id.name_container_linearLayout)
        nameCheckTextView = TextView(context)
        nameCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        nameCheckTextView.gravity = android.view.Gravity.START
        mLayout.addView(
            nameCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        nameCheckTextView.visibility = View.GONE
    }

    /**
     * Follows the same steps as setupNameInput for the two kana fields, with their own shared
     * title and check views.
     */
    private fun setupNameKanaInput(view: View) {
        nameKanaTitleText = view.findViewById(R.id.name_kana_input_title_textView)

        var mLayout: LinearLayout? = view.findViewById(R.id.last_name_kana_input_linearLayout)
        // Differs from the plain name fields only in the last factory argument, true here.
        lastNameKanaText = TextFieldStyles.createKanaField(rootActivity, 10, true)
        lastNameKanaText.hint =
            rootActivity.resources.getString(R.string.change_customer_last_name_kana_text)
        mLayout!!.addView(
            lastNameKanaText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        // Clears the kana title colour and hides the shared kana message whenever this field
        // changes.
        lastNameKanaText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                clearFieldError(lastNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
            }
        })

        lastNameKanaText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {
                if (p0 != null) {
                    updateRegisterButtonState()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        mLayout = view.findViewById(R.id.first_name_kana_input_linearLayout)
        // Added with the same layout parameters as lastNameKanaText.
        firstNameKanaText = TextFieldStyles.createKanaField(rootActivity, 10, true)
        firstNameKanaText.hint =
            rootActivity.resources.getString(R.string.change_customer_first_name_kana_text)
        mLayout!!.addView(
            firstNameKanaText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        firstNameKanaText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                clearFieldError(firstNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
            }
        })

        firstNameKanaText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null) {
                    updateRegisterButtonState()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        // The kana check view goes into its own container, so kana errors appear separately from
        // name errors.
        mLayout = view.findViewById(R.id.name_kana_container_linearLayout)
        nameKanaCheckTextView = TextView(context)
        nameKanaCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        nameKanaCheckTextView.gravity = android.view.Gravity.START
        mLayout.addView(
            nameKanaCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        nameKanaCheckTextView.visibility = View.GONE
    }

    /**
     * Gender uses two radio-style cells instead of an InputField, so it has its own error helpers
     * and no text watchers. The `!!` on appConfig throws if the config has not loaded, and every
     * setup method that reads property makes the same assumption.
     */
    private fun setupGenderInput(view: View) {
        val property = rootActivity.omiseViewModel.appConfig!!

        genderTitleText = view.findViewById(R.id.gender_input_title_textView)
        isRequiredGenderImageView = view.findViewById(R.id.is_required_gender_ImageView)
        // optional / required marker drawables
        if (property.userPropertyColumns[0].is_required_gender == 0) {
            isRequiredGenderImageView.setImageResource(2131230937)
        } else {
            isRequiredGenderImageView.setImageResource(2131230936)
        }

        maleRadioButtonTextCell = view.findViewById(R.id.male_radioButton)
        // Gives both cells the placeholder colour and the active colour from TextFieldStyles,
        // presumably for the unchecked and checked looks.
        maleRadioButtonTextCell.setStateLabels(TextFieldStyles.getPlaceholderColorHex(rootActivity), TextFieldStyles.getActiveColorHex(rootActivity))
        maleRadioButtonTextCell.setText(getString(R.string.register_gender_male_text))
        // Selection is handled by this fragment's own flags rather than a RadioGroup. The two
        // handlers keep isMale and isFemale mutually exclusive.
        maleRadioButtonTextCell.setOnClickListener { v: View? -> onMaleSelected(v) }

        femaleRadioButtonTextCell = view.findViewById(R.id.female_radioButton)
        femaleRadioButtonTextCell.setStateLabels(TextFieldStyles.getPlaceholderColorHex(rootActivity), TextFieldStyles.getActiveColorHex(rootActivity))
        femaleRadioButtonTextCell.setText(getString(R.string.register_gender_female_text))
        femaleRadioButtonTextCell.setOnClickListener { v: View? -> onFemaleSelected(v) }

        // The gender error line is added under the gender container, and the gender error helpers
        // toggle it.
        val mLayout: LinearLayout? = view.findViewById(R.id.gender_input_linearLayout)
        genderCheckTextView = TextView(context)
        genderCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        genderCheckTextView.gravity = android.view.Gravity.START
        mLayout!!.addView(
            genderCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        genderCheckTextView.visibility = View.GONE
    }

    /**
     * Returns early when male is already chosen, so tapping the checked cell again changes
     * nothing. Otherwise it sets the flags and redraws both cells.
     */
    private fun onMaleSelected(view: View?) {
        if (isMale) {
            return
        }

        // The cast throws ClassCastException if the listener is invoked with a view that is not a
        // RadioButtonTextCell.
        val checkedTextView = view as RadioButtonTextCell
        isMale = true
        isFemale = false

        updateGenderSelection()
    }

    /**
     * The mirror of onMaleSelected. A repeat tap on the checked female cell returns without
     * redrawing.
     */
    private fun onFemaleSelected(view: View?) {
        if (isFemale) {
            return
        }

        val checkedTextView = view as RadioButtonTextCell
        isMale = false
        isFemale = true

        updateGenderSelection()
    }

    /**
     * The female cell's state is derived as !isMale rather than read from isFemale. The call also
     * refreshes the register button, because gender can be a required field.
     */
    private fun updateGenderSelection() {
        maleRadioButtonTextCell.setCheckedState(isMale, true)
        femaleRadioButtonTextCell.setCheckedState(!isMale, true)
        updateRegisterButtonState()
    }

    /**
     * The birthday field is filled only through a date picker, so it has no text watchers.
     * onDateSet and populateFields clear its error and, in onDateSet's case, refresh the button.
     */
    private fun setupBirthdayInput(view: View) {
        val property = rootActivity.omiseViewModel.appConfig!!

        dateOfBirthTitleText = view.findViewById(R.id.birthday_input_title_textView)
        isRequiredBirthdayImageView = view.findViewById(R.id.is_required_birthday_ImageView)
        // Picks the marker drawable from is_required_birthday, following the same 0 / other rule
        // as gender.
        isRequiredBirthdayImageView.setImageResource(if (property.userPropertyColumns[0].is_required_birthday == 0) 2131230937 else 2131230936)

        var mLayout: LinearLayout? =
            view.findViewById(R.id.date_of_birth_input_linearLayout)
        val dateHint = resources.getString(R.string.register_date_format_text)
        // The date hint string is both passed to the factory and set again as the hint on the next
        // line.
        dateOfBirthText = TextFieldStyles.createInputField(rootActivity, dateHint, false, true)
        dateOfBirthText.hint = rootActivity.resources.getString(R.string.register_date_format_text)
        mLayout?.addView(
            dateOfBirthText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        // Tapping the field opens showDatePicker, passing the field itself as the view to read.
        dateOfBirthText.setOnClickListener { v: View -> showDatePicker(v) }
        // This looks up the same container as above, so the check view ends up directly below the
        // date field.
        mLayout = view.findViewById(R.id.date_of_birth_input_linearLayout)
        dateOfBirthCheckTextView = TextView(context)
        dateOfBirthCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        dateOfBirthCheckTextView.gravity = android.view.Gravity.START
        mLayout!!.addView(
            dateOfBirthCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        dateOfBirthCheckTextView.visibility = View.GONE
    }


    /**
     * Opens a spinner-style date dialog set to today. If the field has text, the dialog instead
     * starts from that text parsed as yyyy/MM/dd in the Japanese locale. For example, "1990/04/05"
     * opens at year 1990, month index 3 and day 5.
     */
    private fun showDatePicker(view: View) {

        // Date format: yyyy/MM/dd

        val calendar = Calendar.getInstance()

        // ＊初期値として現在日時を設定
        var year: Int = calendar.get(Calendar.YEAR)
        var month: Int = calendar.get(Calendar.MONTH)
        var day: Int = calendar.get(Calendar.DAY_OF_MONTH)

        // ＊入力欄の値があるか確認する
        val txt = view as EditText
        val txtStr = txt.text.toString()
        // Text that fails to parse is logged, and the calendar stays at today. The reads below
        // then give the current date.
        if (txtStr != "") {
            val format: DateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
            try {

                val calDate: Date = format.parse(txt.text.toString())
                calendar.setTime(calDate)
            } catch (e: ParseException) {
                SentryLogcatAdapter.e(tag, "ParseException occurred:", e)
            }
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DAY_OF_MONTH)
        }


        // The listener argument is null here and set just below through setOnDateSetListener.
        val dialog: DatePickerDialog = DatePickerDialog(
            rootActivity, android.app.DatePickerDialog.THEME_HOLO_LIGHT,
            null, year, month, day
        )
        // Hides the calendar widget so only the year, month and day spinners of the Holo light
        // theme are shown.
        dialog.getDatePicker().setCalendarViewShown(false)
        dialog
            .setOnDateSetListener { view, year, month, dayOfMonth ->
                onDateSet(
                    view, year, month, dayOfMonth
                )
            }
        dialog.show()
    }

    /**
     * Writes the chosen date as year-month-day without zero padding. DatePicker months are
     * zero-based, hence the + 1. For example, year 1990, month 3, day 5 becomes "1990-4-5".
     */
    private fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val dateStr =
            java.lang.String.format("%s-%s-%s", year, month + 1, dayOfMonth)
        // 入力欄へ値を設定
        dateOfBirthText.setText(dateStr)
        // clear error state
        clearFieldError(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
        updateRegisterButtonState()
    }


    /**
     * Sets up the zip code field with the usual pair of watchers. This field has no required
     * marker, because updateRegisterButtonState and buildProfileJson always require a zip code.
     */
    private fun setupZipCodeInput(view: View) {
        zipCodeTitleText = view.findViewById(R.id.zip_code_input_title_textView)
        var mLayout: LinearLayout? =
            view.findViewById(R.id.zip_code_input_text_linearLayout)
        zipCodeText = TextFieldStyles.createZipCodeField(rootActivity)
        zipCodeText.hint =
            rootActivity.resources.getString(R.string.register_zip_code_place_holder_text)
        val layoutParamWrapContent = LayoutParamsFactory.create(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            0f, 20f, 0f, 0f
        )
        // The check view is added to this same container later, so the error line sits under the
        // zip code input.
        mLayout!!.addView(zipCodeText, layoutParamWrapContent)
        zipCodeText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                clearFieldError(zipCodeText, zipCodeTitleText, zipCodeCheckTextView)
            }
        })

        zipCodeText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null) {
                    updateRegisterButtonState()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        // Looks up the same container again before adding the zip code error line.
        mLayout = view.findViewById(R.id.zip_code_input_text_linearLayout)
        zipCodeCheckTextView = TextView(context)
        zipCodeCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        zipCodeCheckTextView.gravity = android.view.Gravity.START
        mLayout!!.addView(
            zipCodeCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        zipCodeCheckTextView.visibility = View.GONE
    }

    /**
     * The prefecture's required marker follows is_required_address, the same flag that controls
     * the city and street fields.
     */
    private fun setupPrefecturesInput(view: View) {
        val property = rootActivity.omiseViewModel.appConfig!!

        prefecturesCodeTitleText = view.findViewById(R.id.prefectures_input_title_textView)
        isRequiredPrefecturesCodeImageView = view.findViewById(R.id.is_required_prefectures_ImageView)
        isRequiredPrefecturesCodeImageView.setImageResource(if (property.userPropertyColumns[0].is_required_address == 0) 2131230937 else 2131230936)

        var mLayout: LinearLayout? =
            view.findViewById(R.id.prefectures_input_linearLayout)
        // A select field that is filled from the prefecture dialog rather than typed, so it has no
        // text watchers.
        prefecturesCodeText = TextFieldStyles.createSelectField(rootActivity, true)

        prefecturesCodeText.hint = rootActivity.resources.getString(R.string.change_customer_prefectures_code_place_holder_text)
        mLayout!!.addView(
            prefecturesCodeText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        // Opens the prefecture list on tap. onPrefectureSelected then stores the chosen name as
        // the field text.
        prefecturesCodeText.setOnClickListener { v -> showPrefecturesDialog(v) }

        mLayout = view.findViewById(R.id.prefectures_input_linearLayout)
        prefecturesCodeCheckTextView = TextView(context)
        prefecturesCodeCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        prefecturesCodeCheckTextView.gravity = android.view.Gravity.START
        mLayout!!.addView(
            prefecturesCodeCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        prefecturesCodeCheckTextView.visibility = View.GONE
    }

    /**
     * The dialog's items come from R.array.prefectures. The tapped index is resolved against that
     * same array, and buildProfileJson later uses the array again to turn the name back into a
     * code.
     */
    private fun showPrefecturesDialog(view: View?) {
        val prefectures = resources.getStringArray(R.array.prefectures)
        val builder = AlertDialog.Builder(rootActivity)
        // With setItems, the AlertDialog dismisses itself after a tap, so no explicit dismiss is
        // needed.
        builder.setTitle(getString(R.string.change_customer_prefectures_code_place_holder_text))
            .setItems(prefectures, DialogInterface.OnClickListener { dialog, which ->
                onPrefectureSelected(
                    prefectures,
                    dialog,
                    which
                )
            })
        builder.create().show()
    }

    /**
     * Stores the display name, not a code. buildProfileJson later finds the name's index in the
     * same array and sends that index as prefecture_code.
     */
    private fun onPrefectureSelected(
        prefectures: Array<String>,
        dialog: DialogInterface,
        which: Int
    ) {
        prefecturesCodeText.setText(prefectures[which])
        // clear error state
        clearFieldError(
            prefecturesCodeText,
            prefecturesCodeTitleText,
            prefecturesCodeCheckTextView
        )
        // Selecting a prefecture can complete the address group, so the button state is recomputed
        // here, since this field has no watcher to do it.
        updateRegisterButtonState()
    }

    /**
     * City, street and building share a factory call with the same arguments, (rootActivity, 20,
     * false). City and street both depend on is_required_address.
     */
    private fun setupAddressCityInput(view: View) {
        val property = rootActivity.omiseViewModel.appConfig!!


        addressCityTitleText = view.findViewById(R.id.address_city_input_title_textView)
        isRequiredAddressCityImageView = view.findViewById(R.id.is_required_address_city_ImageView)
        isRequiredAddressCityImageView.setImageResource(if (property.userPropertyColumns[0].is_required_address == 0) 2131230937 else 2131230936)

        var mLayout: LinearLayout? =
            view.findViewById(R.id.address_city_input_linearLayout)
        // Uses the same field factory as the name fields, with a different second argument.
        addressCityText = TextFieldStyles.createKanaField(rootActivity, 20, false)
        addressCityText.hint =
            rootActivity.resources.getString(R.string.change_customer_address_city_place_holder_text)
        mLayout!!.addView(
            addressCityText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        addressCityText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                clearFieldError(addressCityText, addressCityTitleText, addressCityCheckTextView)
            }
        })

        // Refreshes the register button, because the city is part of isAddressValid.
        addressCityText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null) {
                    updateRegisterButtonState()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        mLayout = view.findViewById(R.id.address_city_input_linearLayout)
        addressCityCheckTextView = TextView(context)
        addressCityCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        addressCityCheckTextView.gravity = android.view.Gravity.START
        mLayout!!.addView(
            addressCityCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        addressCityCheckTextView.visibility = View.GONE
    }

    /**
     * Street is set up exactly like city, with its own title, marker and error line.
     */
    private fun setupAddressStreetInput(view: View) {
        val property = rootActivity.omiseViewModel.appConfig!!

        addressStreetTitleText = view.findViewById(R.id.address_street_input_title_textView)
        isRequiredAddressStreetImageView =
            view.findViewById(R.id.is_required_address_street_ImageView)
        isRequiredAddressStreetImageView.setImageResource(if (property.userPropertyColumns[0].is_required_address == 0) 2131230937 else 2131230936)

        var mLayout: LinearLayout? =
            view.findViewById(R.id.address_street_input_linearLayout)
        // Created with the same arguments as addressCityText.
        addressStreetText = TextFieldStyles.createKanaField(rootActivity, 20, false)
        addressStreetText.hint =
            rootActivity.resources.getString(R.string.change_customer_address_street_place_holder_text)
        mLayout!!.addView(
            addressStreetText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        addressStreetText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                clearFieldError(addressStreetText, addressStreetTitleText, addressStreetCheckTextView)
            }
        })

        // Refreshes the register button, because the street is part of isAddressValid.
        addressStreetText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null) {
                    updateRegisterButtonState()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        mLayout = view.findViewById(R.id.address_street_input_linearLayout)
        addressStreetCheckTextView = TextView(context)
        addressStreetCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        addressStreetCheckTextView.gravity = android.view.Gravity.START
        mLayout!!.addView(
            addressStreetCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        addressStreetCheckTextView.visibility = View.GONE

    }

    /**
     * The building field is never required, either in the button check or in buildProfileJson.
     */
    private fun setupAddressBuildingInput(view: View) {

        val property = rootActivity.omiseViewModel.appConfig!!

        addressBuildingTitleText =
            view.findViewById(R.id.address_building_input_title_textView)
        isRequiredAddressBuildingImageView =
            view.findViewById(R.id.is_required_address_building_ImageView)
        // Always shows the drawable that the other fields show when their required flag is 0. No
        // config flag is read for this field.
        isRequiredAddressBuildingImageView.setImageResource(2131230937)

        var mLayout: LinearLayout? =
            view.findViewById(R.id.address_building_input_linearLayout)
        addressBuildingText = TextFieldStyles.createKanaField(rootActivity, 20, false)
        addressBuildingText.hint =
            rootActivity.resources.getString(R.string.change_customer_address_building_place_holder_text)
        mLayout!!.addView(
            addressBuildingText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        // Clears the building error styling on change, even though buildProfileJson never shows an
        // error for this field.
        addressBuildingText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                clearFieldError(
                    addressBuildingText,
                    addressBuildingTitleText,
                    addressBuildingCheckTextView
                )
            }
        })

        addressBuildingText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null) {
                    updateRegisterButtonState()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        mLayout = view.findViewById(R.id.address_building_input_linearLayout)
        addressBuildingCheckTextView = TextView(context)
        addressBuildingCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        addressBuildingCheckTextView.gravity = android.view.Gravity.START
        mLayout!!.addView(
            addressBuildingCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        addressBuildingCheckTextView.visibility = View.GONE
    }

    /**
     * Tel uses a numeric field from createNumberField. Whether it is required comes from
     * is_required_tel.
     */
    private fun setupTelInput(view: View) {
        val property = rootActivity.omiseViewModel.appConfig!!

        telTitleText = view.findViewById(R.id.tel_input_title_textView)
        isRequiredTelImageView = view.findViewById(R.id.is_required_tel_ImageView)
        isRequiredTelImageView.setImageResource(if (property.userPropertyColumns[0].is_required_tel == 0) 2131230937 else 2131230936)

        var mLayout: LinearLayout? = view.findViewById(R.id.tel_input_linearLayout)
        telText = TextFieldStyles.createNumberField(rootActivity, 20)
        telText.hint =
            rootActivity.resources.getString(R.string.change_customer_tel_place_holder_text)
        mLayout!!.addView(
            telText,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 20f, 0f, 0f
            )
        )
        // Resets the tel title colour and hides its message on every change.
        telText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: android.text.Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                clearFieldError(telText, telTitleText, telCheckTextView)
            }
        })

        // Refreshes the register button because tel can be required.
        telText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0 != null) {
                    updateRegisterButtonState()
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })

        mLayout = view.findViewById(R.id.tel_input_linearLayout)
        telCheckTextView = TextView(context)
        telCheckTextView.setTextSize(
            android.util.TypedValue.COMPLEX_UNIT_SP,
            15f
        )
        telCheckTextView.gravity = android.view.Gravity.START
        mLayout!!.addView(
            telCheckTextView,
            LayoutParamsFactory.create(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 5f, 0f, 0f
            )
        )
        // ＊エラーの場合はTextViewを表示する
        telCheckTextView.visibility = View.GONE
    }

    // エラー状態をクリアする
    private fun clearFieldError(
        txt: InputField,
        titleTxt: TextView, checkTxt: TextView
    ) {
        // Restyles the field as empty or filled based on its current length, then resets the title
        // colour and hides the message. Callers that share a title and check view, such as the two
        // name fields, reset the whole group's error display.
        updateFieldEmptyState(txt)
        titleTxt.setTextColor(
            this.resources.getColor(
                R.color.colorBlack,
                null
            )
        )
        // エラー文言削除
        checkTxt.visibility = View.GONE
    }

    // エラー状態にする
    private fun showFieldError(
        txt: InputField,
        titleTxt: TextView,
        checkTxt: TextView, errorStr: String
    ) {
        // タイトル文字
        titleTxt.setTextColor(
            this.resources.getColor(
                R.color.colorEditTextErrorLine,
                null
            )
        )
        // エラー文言表示
        showErrorText(
            checkTxt,
            errorStr,
            this.resources.getColor(R.color.colorEditTextErrorLine, null)
        )
        // Unlike the text fields, the gender error helpers have no InputField to style, so only
        // showFieldError calls setErrorState.
        txt.setErrorState()
    }

    /**
     * The gender counterpart of showFieldError: it turns the title red and shows the message, with
     * no field styling.
     */
    private fun showGenderError(
        titleTxt: TextView,
        checkTxt: TextView, errorStr: String
    ) {
        // タイトル文字
        titleTxt.setTextColor(
            this.resources.getColor(
                R.color.colorEditTextErrorLine,
                null
            )
        )
        // エラー文言表示
        showErrorText(
            checkTxt, errorStr,
            this.resources.getColor(R.color.colorEditTextErrorLine, null)
        )
    }

    /**
     * Resets the gender title colour and hides its message. buildProfileJson calls it whenever
     * gender passes or is optional.
     */
    private fun clearGenderError(titleTxt: TextView, checkTxt: TextView) {
        // タイトル文字
        titleTxt.setTextColor(
            this.resources.getColor(
                R.color.colorBlack,
                null
            )
        )
        // エラー文言削除
        checkTxt.visibility = View.GONE
    }

    /**
     * Copies the loaded profile into every field. It returns early while viewModel or its profile
     * is null. Each setText also fires that field's watchers, so errors are cleared and the button
     * state is recomputed along the way.
     */
    internal fun populateFields() {
        val user = viewModel?.profile ?: return

        // Name
        lastNameText.setText(user.last_name, android.widget.TextView.BufferType.NORMAL)
        firstNameText.setText(user.first_name, android.widget.TextView.BufferType.NORMAL)
        // Name kana
        lastNameKanaText.setText(user.last_name_kana, android.widget.TextView.BufferType.NORMAL)
        firstNameKanaText.setText(user.first_name_kana, android.widget.TextView.BufferType.NORMAL)
        // Gender
        if (user.gender > 0) {
            // Only values above 0 change the selection: 1 selects male and 2 selects female. A
            // value of 0 or below leaves the previous flags, and the cells, unchanged.
            isMale = user.gender == 1
            isFemale = user.gender == 2
            updateGenderSelection()
        }
        // Birthday
        dateOfBirthText.setText(user.birthday, android.widget.TextView.BufferType.NORMAL)
        // The birthday field has no watcher, so its error is cleared by hand here, and only when
        // the loaded value is not null or empty.
        if (!(user.birthday.isNullOrEmpty())) {
            clearFieldError(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
        }
        // Zip code
        zipCodeText.setText(user.zip_code, android.widget.TextView.BufferType.NORMAL)
        // Prefecture
        val code = user.prefecture_code
        if (code != null) {
            // The code is a string converted with toInt, which throws NumberFormatException on
            // non-numeric text. The number is then used directly as an index into
            // R.array.prefectures. For example, "12" shows prefectures[12]. A negative number
            // leaves the field untouched.
            val codeInt = code.toInt()
            val prefectures = resources.getStringArray(R.array.prefectures)
            if (codeInt > -1) {
                prefecturesCodeText.setText(
                    prefectures[codeInt],
                    android.widget.TextView.BufferType.NORMAL
                )
                clearFieldError(
                    prefecturesCodeText,
                    prefecturesCodeTitleText,
                    prefecturesCodeCheckTextView
                )
            }
        }
        // Address
        addressCityText.setText(user.address_city, android.widget.TextView.BufferType.NORMAL)
        addressStreetText.setText(user.address_street, android.widget.TextView.BufferType.NORMAL)
        // Address building
        addressBuildingText.setText(user.address_building, android.widget.TextView.BufferType.NORMAL)
        // Tel
        telText.setText(user.tel, android.widget.TextView.BufferType.NORMAL)

        // The final refresh covers changes that fire no watcher, such as the birthday, and the
        // case where gender was left unset.
        updateRegisterButtonState()
    }

    // The is...Empty() helpers return true when the field holds non-blank text

    // Name
    private fun isLastNameEmpty(): Boolean {
        // Despite the name, this returns true only when the field has at least one non-whitespace
        // character. For example, "Tanaka" gives true, "" gives false, and "  " has length 2 but
        // is blank, so it gives false. The `!!` is reached only after the null check has passed.
        val isEmptyText = lastNameText.text == null || lastNameText.text?.length == 0
        return !isEmptyText && lastNameText.text?.isNotBlank()!!
    }

    private fun isFirstNameEmpty(): Boolean {
        val isEmptyText = firstNameText.text == null || firstNameText.text?.length == 0
        return !isEmptyText && firstNameText.text?.isNotBlank()!!
    }

    // Name Kana
    private fun isLastNameKanaEmpty(): Boolean {
        val isEmptyText = lastNameKanaText.text == null || lastNameKanaText.text?.length == 0
        return !isEmptyText && lastNameKanaText.text?.isNotBlank()!!
    }

    private fun isFirstNameKanaEmpty(): Boolean {
        val isEmptyText = firstNameKanaText.text == null || firstNameKanaText.text?.length == 0
        return !isEmptyText && firstNameKanaText.text?.isNotBlank()!!
    }

    /**
     * True only when all four name fields hold non-blank text. The register button stays disabled
     * until that holds.
     */
    private fun isNameValid(): Boolean {
        return isLastNameEmpty()
                && isFirstNameEmpty()
                && isLastNameKanaEmpty()
                && isFirstNameKanaEmpty()
    }

    // Prefecture
    private fun isPrefecturesEmpty(): Boolean {
        // Returns true when a prefecture name is present, matching the other is...Empty helpers.
        val isEmptyText =
            prefecturesCodeText.text == null || prefecturesCodeText.text?.length == 0
        return !isEmptyText && prefecturesCodeText.text?.isNotBlank()!!
    }

    // Address city
    private fun isAddressCityEmpty(): Boolean {
        val isEmptyText = addressCityText.text == null || addressCityText.text?.length == 0
        return !isEmptyText && addressCityText.text?.isNotBlank()!!
    }

    // Address street
    private fun isAddressStreetEmpty(): Boolean {
        val isEmptyText = addressStreetText.text == null || addressStreetText.text?.length == 0
        return !isEmptyText && addressStreetText.text?.isNotBlank()!!
    }

    // Address
    private fun isAddressValid(): Boolean {
        // True when prefecture, city and street are all non-blank. updateRegisterButtonState uses
        // it only when is_required_address is 1.
        return isPrefecturesEmpty()
                && isAddressCityEmpty()
                && isAddressStreetEmpty()
    }

    // Date of birth
    private fun isDateOfBirthEmpty(): Boolean {
        val isEmptyText = dateOfBirthText.text == null || dateOfBirthText.text?.length == 0
        return !isEmptyText && dateOfBirthText.text?.isNotBlank()!!
    }

    // Gender
    private fun isGenderSelected(): Boolean {
        // False when neither flag is set, which is the state until the user taps a cell or the
        // profile has a gender above 0.
        return isMale || isFemale
    }

    // Zipcode
    private fun isZipCodeFilled(): Boolean {
        // TextUtils.isEmpty only checks for null or length 0. So, unlike the other helpers,
        // whitespace-only zip code text counts as filled here: " " gives true.
        return !android.text.TextUtils.isEmpty(zipCodeText.text)
    }

    // Tel
    private fun isTelEmpty(): Boolean {
        val isEmptyText = telText.text == null || telText.text?.length == 0
        return !isEmptyText && telText.text?.isNotBlank()!!
    }

    private fun updateFieldEmptyState(txt: InputField) {
        // Decides the field style by length only, so whitespace-only text gets the filled style
        // even though the is...Empty helpers treat it as missing.
        val isEmptyText = txt.text == null || txt.text?.length == 0
        if (isEmptyText) {
            txt.applyEmptyStyle()
        } else {
            txt.applyFilledStyle()
        }
    }

    // 登録ボタン活性化判定
    private fun updateRegisterButtonState() {

        // Every requirement is re-evaluated on each call. Apart from the inline gender flags,
        // nothing is cached, so the method can be called after any single field changes.
        val isNameOK = isNameValid()
        val property = rootActivity.omiseViewModel.appConfig!!

        // True when at least one requirement fails, which disables the button. Names, kana and a
        // non-empty zip code are always required, while gender, birthday, address and tel count
        // only when their flag is exactly 1. For example, with is_required_gender 1 and no cell
        // chosen, the second term is true and the button is greyed out.
        val isValid = !isNameOK ||
            (property.userPropertyColumns[0].is_required_gender == 1 && !isGenderSelected()) ||
            (property.userPropertyColumns[0].is_required_birthday == 1 && !isDateOfBirthEmpty()) ||
            (property.userPropertyColumns[0].is_required_address == 1 && !isAddressValid()) ||
            (property.userPropertyColumns[0].is_required_tel == 1 && !isTelEmpty()) ||
            !isZipCodeFilled()

        if (isValid) {
            // The disabled look: a non-active drawable plus grey text.
            registerButton.background = androidx.core.content.ContextCompat.getDrawable(
                rootActivity,
                R.drawable.round_delete_button_nonactive
            )
            registerButton.setTextColor(Color.parseColor("#A2A2A2"))
            // Turns off touch clicks, so the debounced register listener cannot fire until all
            // requirements are met.
            registerButton.isClickable = false
        } else {
            // TextFieldStyles applies the enabled look, and the button becomes clickable again.
            TextFieldStyles.applyDeleteButtonStyle(rootActivity, registerButton)
            registerButton.isClickable = true
        }
    }

    // 入力内容を JSONObject 形式へ詰め替え
    private fun buildProfileJson(): JSONObject? {
        // Checks fields in screen order and adds each accepted value to profileObj. On the first
        // failure it shows that field's error and returns null, so later fields keep their old
        // error state. The zip code here must also pass EmailValidator.isZipCodeLength with 7, a
        // stricter test than the non-empty check that gates the button.
        val property = rootActivity.omiseViewModel.appConfig!!
        val profileObj = JSONObject()

        // Name
        if (isLastNameEmpty()) {
            // Uses the raw text without trimming, so leading or trailing spaces are sent as typed.
            profileObj.put("last_name", lastNameText.text.toString())
            clearFieldError(lastNameText, nameTitleText, nameCheckTextView)
        } else {
            val errText = getString(R.string.error_validation_name)
            showFieldError(lastNameText, nameTitleText, nameCheckTextView, errText)
            return null
        }
        if (isFirstNameEmpty()) {
            profileObj.put("first_name", firstNameText.text.toString())
            clearFieldError(firstNameText, nameTitleText, nameCheckTextView)
        } else {
            val errText = getString(R.string.error_validation_name)
            showFieldError(firstNameText, nameTitleText, nameCheckTextView, errText)
            return null
        }
        // Name kana
        if (isLastNameKanaEmpty()) {
            profileObj.put("last_name_kana", lastNameKanaText.text.toString())
            clearFieldError(lastNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
        } else {
            val errText = getString(R.string.error_validation_name_kana)
            showFieldError(lastNameKanaText, nameKanaTitleText, nameKanaCheckTextView, errText)
            return null
        }
        if (isFirstNameKanaEmpty()) {
            profileObj.put("first_name_kana", firstNameKanaText.text.toString())
            clearFieldError(firstNameKanaText, nameKanaTitleText, nameKanaCheckTextView)
        } else {
            val errText = getString(R.string.error_validation_name_kana)
            showFieldError(firstNameKanaText, nameKanaTitleText, nameKanaCheckTextView, errText)
            return null
        }
        // Gender
        if (property.userPropertyColumns[0].is_required_gender == 1) {
            if (isGenderSelected()) {
                val genderVal = if (isMale) "1" else if (isFemale) "2" else "0"
                profileObj.put("gender", genderVal)
                clearGenderError(genderTitleText, genderCheckTextView)
            } else {
                val errText = getString(R.string.error_validation_require_gender)
                showGenderError(genderTitleText, genderCheckTextView, errText)
                return null
            }
        } else if (property.userPropertyColumns[0].is_required_gender == 0) {
            val genderVal = if (isMale) "1" else if (isFemale) "2" else "0"
            profileObj.put("gender", genderVal)
            clearGenderError(genderTitleText, genderCheckTextView)
        }
        // Birthday
        if (dateOfBirthText.isEnabled) {
            if (property.userPropertyColumns[0].is_required_birthday == 1) {
                if (isDateOfBirthEmpty()) {
                    // Sends the text exactly as displayed, such as "1990-4-5" from the date
                    // picker, or the value loaded from the profile.
                    profileObj.put("birthday", dateOfBirthText.text.toString())
                    clearFieldError(dateOfBirthText, dateOfBirthTitleText, dateOfBirthCheckTextView)
                } else {
                    val errText = getString(R.string.error_validation_require_birthday)
                    showFieldError(
                        dateOfBirthText,
                        dateOfBirthTitleText,
                        dateOfBirthCheckTextView,
                        errText
                    )
                    return null
                }
            } else if (property.userPropertyColumns[0].is_required_birthday == 0) {
                if (isDateOfBirthEmpty()) {
                    profileObj.put("birthday", dateOfBirthText.text.toString())
                    clearFieldError(
                        dateOfBirthText,
                        dateOfBirthTitleText,
                        dateOfBirthCheckTextView
                    )
                }
            }
        }

        // Zip code
        if (EmailValidator.isZipCodeLength(zipCodeText.text.toString(), 7)) {
            profileObj.put("zip_code", zipCodeText.text.toString())
            clearFieldError(zipCodeText, zipCodeTitleText, zipCodeCheckTextView)
        } else {
            val errText = getString(R.string.error_validation_zip_code)
            showFieldError(zipCodeText, zipCodeTitleText, zipCodeCheckTextView, errText)
            return null
        }
        // Prefecture
        if (property.userPropertyColumns[0].is_required_address == 1) {
            if (!isPrefecturesEmpty()) {
                val errText = getString(R.string.error_validation_require_prefectures_code)
                showFieldError(
                    prefecturesCodeText,
                    prefecturesCodeTitleText,
                    prefecturesCodeCheckTextView,
                    errText
                )
                return null
            }
        }
        val pref = prefecturesCodeText.text.toString()
        val prefectures = resources.getStringArray(R.array.prefectures)
        // Turns the displayed name back into its array index. For example, the text of the third
        // entry sends prefecture_code 2. Text that matches no entry, including empty text, adds no
        // prefecture_code key.
        for (i in prefectures.indices) {
            if (pref == prefectures[i]) {
                // The code is put as an Int, while populateFields reads prefecture_code through
                // toInt, as a string.
                profileObj.put("prefecture_code", i)
                clearFieldError(
                    prefecturesCodeText,
                    prefecturesCodeTitleText,
                    prefecturesCodeCheckTextView
                )
                break
            }
        }
        // Address city
        if (property.userPropertyColumns[0].is_required_address == 1) {
            if (isAddressCityEmpty()) {
                profileObj.put("address_city", addressCityText.text.toString())
                clearFieldError(addressCityText, addressCityTitleText, addressCityCheckTextView)
            } else {
                val errText = getString(R.string.error_validation_require_address_city)
                showFieldError(
                    addressCityText,
                    addressCityTitleText,
                    addressCityCheckTextView,
                    errText
                )
                return null
            }
        } else if (isAddressCityEmpty()) {
            profileObj.put("address_city", addressCityText.text.toString())
            clearFieldError(addressCityText, addressCityTitleText, addressCityCheckTextView)
        }
        // Address street
        if (property.userPropertyColumns[0].is_required_address == 1) {
            if (isAddressStreetEmpty()) {
                profileObj.put("address_street", addressStreetText.text.toString())
                clearFieldError(
                    addressStreetText,
                    addressStreetTitleText,
                    addressStreetCheckTextView
                )
            } else {
                val errText = getString(R.string.error_validation_require_address_street)
                showFieldError(
                    addressStreetText,
                    addressStreetTitleText,
                    addressStreetCheckTextView,
                    errText
                )
                return null
            }
        } else if (isAddressStreetEmpty()) {
            profileObj.put("address_street", addressStreetText.text.toString())
            clearFieldError(addressStreetText, addressStreetTitleText, addressStreetCheckTextView)
        }
        // Address building
        if (isAddressBuildingEmpty()) {
            profileObj.put("address_building", addressBuildingText.text.toString())
        }
        // Tel
        if (property.userPropertyColumns[0].is_required_tel == 1) {
            if (isTelEmpty()) {
                profileObj.put("tel", telText.text.toString())
                clearFieldError(telText, telTitleText, telCheckTextView)
            } else {
                val errText = getString(R.string.error_validation_require_tel)
                showFieldError(telText, telTitleText, telCheckTextView, errText)
                return null
            }
        } else if (property.userPropertyColumns[0].is_required_tel == 0) {
            if (isTelEmpty()) {
                profileObj.put("tel", telText.text.toString())
                clearFieldError(telText, telTitleText, telCheckTextView)
            }
        }

        // Reached only when every required check has passed. Optional blank fields are simply
        // absent from the object.
        return profileObj
    }

    // Address building
    private fun isAddressBuildingEmpty(): Boolean {
        // Same non-blank test as the other helpers. It is used only to decide whether
        // address_building goes into the JSON.
        val isEmptyText = addressBuildingText.text == null || addressBuildingText.text?.length == 0
        return !isEmptyText && addressBuildingText.text?.isNotBlank()!!
    }

    /**
     * Keeps the button row above the soft keyboard by placing a spacer, sized to the keyboard
     * height, at the bottom of the root ConstraintLayout. The first positive height builds and
     * constrains the spacer. Later positive heights resize it, and a height of 0 or less collapses
     * it to zero. For example, an 800 px keyboard gives an 800 px spacer, and buttons_linearLayout
     * ends 800 px above the parent's bottom.
     */
    override fun onHeightChanged(heightInPixels: Int, keyboardOrientation: Int) {

        // apply the height change to the spacer view
        if (heightInPixels > 0) {

            if (keyboardSpacerLayout == null) {
                // The width is MATCH_PARENT so the spacer spans the layout, and the height is the
                // keyboard height in pixels.
                val mlp = ViewGroup.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    heightInPixels
                )

                val spacerLayout = LinearLayout(rootActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = mlp
                    // A generated id is required because ConstraintSet connects views by id, and a
                    // view built in code has none.
                    id = View.generateViewId()
                }

                // When registerConstraintLayout is null, the spacer is never attached, but it is
                // still stored below. From then on only its height changes.
                registerConstraintLayout?.addView(spacerLayout)

                // Viewレイアウトの状態を固定する
                val set = ConstraintSet()
                // Cloning copies the layout's current constraints, so applyTo below changes only
                // the two connections added here and keeps the existing ones.
                set.clone(registerConstraintLayout)

                set.connect(
                    spacerLayout.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM
                )
                // Pins the bottom of the button row to the top of the spacer, so the row moves up
                // and down with the spacer's height.
                set.connect(
                    R.id.buttons_linearLayout,
                    ConstraintSet.BOTTOM,
                    spacerLayout.id,
                    ConstraintSet.TOP
                )

                set.applyTo(registerConstraintLayout)

                // Stored only after it has been constrained, so later calls take the resize path
                // and onDestroy can detach it.
                keyboardSpacerLayout = spacerLayout
            } else {
                // 一度作成された場合は高さ調整のみ（すでに表示されているためViewレイアウト設定済み）
                val layoutParams = keyboardSpacerLayout!!.layoutParams
                // Reassigning layoutParams requests a new layout, which the new height needs in
                // order to take effect.
                layoutParams.height = heightInPixels
                keyboardSpacerLayout!!.layoutParams = layoutParams
            }
        } else {
            // 0の場合は非表示にする
            if (keyboardSpacerLayout != null) {
                val layoutParams = keyboardSpacerLayout!!.layoutParams
                // The spacer is kept at zero height rather than removed, so its constraints stay
                // in place for the next time the keyboard opens.
                layoutParams.height = 0
                keyboardSpacerLayout!!.layoutParams = layoutParams
            }
        }
    }

    /**
     * When the keyboard hides, focus moves to the root layout, which takes it away from the text
     * field that was being edited.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (!visible) {
            // dummy focus for active key board
            registerConstraintLayout?.requestFocus()
        }
    }
}
