/*
 * Drives a point-use entry screen where the user types a purchase amount and, in the member
 * layout, a number of points, then submits them through PointRepository.submitUsage and moves to
 * the amount confirmation route with the values in a Bundle. loadContent picks the member or guest
 * layout and then starts an IO fetch of the home point record, posted into balanceLiveData, whose
 * observer fills the current-point label. The member submit path reads that label back, strips its
 * commas and compares it with the typed points, showing an overlay popup when the points exceed
 * it.
 */
package jp.gartador.rakuen.fragment.memberpoint

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.viewbinding.ViewBinding
import app.fragment.BaseBindingFragment
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.HomePointResponse
import app.binding.PointErrorPopupBinding
import app.binding.PointInputBinding
import jp.gartador.rakuen.fragment.ui.cells.CheckBoxTextCell
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import kotlinx.coroutines.launch
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import app.dialog.DialogHolder
import app.dialog.Overlay
import repository.PointRepository
import app.storage.AppSettings
import app.storage.setOnDebouncedClick
import app.storage.NumberFormatter
import watcher.ThousandsSeparatorWatcher

/**
 * Implements Overlay by forwarding each of its members to a private DialogHolder, so the fragment
 * itself can attach, show, hide and reset the points error popup.
 */
class MemberPointFragment :
    BaseBindingFragment<PointInputBinding>(),
    Overlay{
    /**
     * Owns the popup shown when typed points exceed the balance; attach, show, hide and reset
     * below all pass through to it.
     */
    private val delegate = DialogHolder()
    /**
     * Mirrors the checked state of the all-points cell; onResume reads it to restore the cell and
     * keep the point field hidden.
     */
    private var checked: Boolean = false
    /**
     * Set true when a member submission succeeds with the point field empty; this class never sets
     * it back to false.
     */
    var pointInputCleared: Boolean = false
    /**
     * Set true when a guest submission succeeds; this class never sets it back to false.
     */
    var amountInputCleared: Boolean = false

   /**
    * Latest home point record, or null until the fetch succeeds. It is written with postValue from
    * the IO coroutine and observed by whichever layout setupLayout chose.
    */
   val balanceLiveData = MutableLiveData<HomePointResponse?>()
   /**
    * Set true when the guest taps the login button, just before moving to the login route.
    */
   var loginRequested: Boolean? = false


    /**
     * Supplies the inflater the base class uses to build this fragment's view binding.
     */
    override fun createBinding(): (
        LayoutInflater,
        ViewGroup?,
        Boolean
    ) -> PointInputBinding  = PointInputBinding::inflate


    /**
     * Stores this instance on the root activity, then builds the layout before starting the fetch,
     * so the balance observer is registered before a value can be posted.
     */
    override fun loadContent() {
        rootActivity.memberPointFragment = this
        setupLayout()
        loadHomePoints()
    }
    /**
     * Each resume resets the header and hides the content fragment, then, if the all-points cell
     * was checked, re-applies that state and hides the point field again so the screen matches the
     * stored flag.
     */
    override fun onResume() {
        super.onResume()
        resetRootScreen()
        if (checked) {
            binding.checkAmout.setChecked(checked, false)
            binding.edtPointInput.visibility = View.GONE
        }

    }

    private var pointUseActive = true

    /** Point-use mode; the amount confirmation switches it off when it resumes. */
    fun setPointUseActive(active: Boolean) {
        pointUseActive = active
    }

    /** True when the home point answer lists no point card for the member. */
    fun isPointCardEmpty(): Boolean = balanceLiveData.value?.membership_numbers.isNullOrEmpty()

    /** True when no balance has been read, so no point can be used. */
    fun isPointCardUnavailable(): Boolean = balanceLiveData.value?.currentPoints_Balance == null

    /**
     * The Overlay members pass their calls straight to the delegate.
     */
    override fun hide() {
        delegate.hide()
    }

    override fun show() {
        delegate.show()
    }

    override fun reset() {
        delegate.reset()
    }

    /**
     * Hands the popup's theme, binding inflater, bind callback and optional scroll callback to the
     * delegate; the member submit path calls it before each show().
     */
    override fun <T : ViewBinding> attach(
        context: Context,
        overlayTheme: Int?,
        inflater: (LayoutInflater) -> T,
        onBindView: (T) -> Unit,
        contentScrollView: ((Dialog) -> Unit)?
    ) {
        delegate.attach(
            context,
            overlayTheme,
            inflater,
            onBindView,
            contentScrollView
        )
    }


    /* ================================
       AMOUNT INPUT
       ================================ */

    private fun updateSubmitButton() {
        // Runs after every edit of the amount field. A valid amount gets the active style and a
        // clickable button, otherwise the inactive drawable is set and clicks are turned off; for
        // example '1,200' enables it, while '' or '0' disables it.
        if (isAmountValid()) {
            TextFieldStyles.applyDeleteTextStyle(rootActivity,  binding.inputMemberButtonLogin)

            binding.inputMemberButtonLogin.isClickable = true
        } else {
            binding.inputMemberButtonLogin.background = ContextCompat.getDrawable(
                rootActivity,
                R.drawable.button_inactive_input
            )
            binding.inputMemberButtonLogin.isClickable = false
        }
    }

    /**
     * Valid means not empty, not blank and not exactly '0'. The check is on the raw text, so a
     * comma-formatted value such as '1,000' passes.
     */
    private fun isAmountValid(): Boolean {
        val amountText =binding.edtAmountInput.text
        return !amountText.isNullOrEmpty() &&
                !amountText.isBlank() &&
                binding.edtAmountInput.text.toString() != "0"
    }

    private fun hideKeyboard() {
        // Uses the focused view's window token; with no focused view nothing is hidden.
        val view = activity?.currentFocus
        if (view != null) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }


    /**
     * Clears the root's pending flag and sets the home fragment's header icons and click handlers
     * to the fixed codes this screen uses.
     */
    private fun resetRootScreen() {
        val root = rootActivity
        root.clearPendingFlag()

        root.homeFragment?.apply {
            setLeftIconState(1)
            setLeftClickListener(14)

            setRightIconState(4)
            setRightClickListener(4)
        }

        // The content fragment is hidden only when the root has one.
        root.contentFragment?.apply {
            if (root.contentFragment != null) {
                root.setContentFragmentVisible(false)
            }
        }
    }

    /**
     * The fetch runs on the IO scope, so the result is posted rather than set. A success stores
     * the data inside the response, which may itself be null; a failure shows the error alert one
     * second later on the main thread, and only if the fragment is still added.
     */
    private fun loadHomePoints() {
        AppDispatchers.ioScope().launch {
            when (val result = PointRepository.fetchHomePoint()) {
                is ApiResult.FetchResultSuccess -> {
                    val response = result.data
                    balanceLiveData.postValue(response?.data)
                }

                is FetchResultFailure -> {
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            if (isAdded) CommonMethod.showCenteredAlert(
                                rootActivity,
                                getString(R.string.dialog_error_title),
                                getString(R.string.dialog_error_mes),
                                getString(R.string.dialog_button_ok)
                            )
                        },
                        1000
                    )
                }

                is FetchResultEmpty -> {
                    // An empty result is handled exactly like a failure.
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            if (isAdded) CommonMethod.showCenteredAlert(
                                rootActivity,
                                getString(R.string.dialog_error_title),
                                getString(R.string.dialog_error_mes),
                                getString(R.string.dialog_button_ok)
                            )
                        },
                        1000
                    )
                }
            }
        }
    }



    /* ================================
    LAYOUT
    ================================ */

    private fun setupLayout() {
        // When the app config has a point setting whose is_login_required is not 1, the member
        // layout is used at once. Otherwise, including when the setting is missing, AppSettings
        // decides for this app id: true gives the member layout and false the guest layout. For
        // example, is_login_required 1 with AppSettings returning false gives the guest layout.
        val pointConfig = rootActivity.omiseViewModel.appConfig?.pointBasicSetting
        if (pointConfig != null) {
            val needLogin = rootActivity.omiseViewModel.appConfig?.pointBasicSetting?.is_login_required ==1
            if (!needLogin) {
                setupMemberInput()
                return
            }
        }
        val appSettings = AppSettings.getInstance(rootActivity)
        if (appSettings.isLoginRequired(rootActivity.appId)) {
            setupMemberInput()
        } else {
            setupGuestInput()
        }
    }


    /* ================================
        MEMBER INPUT
       ================================ */

    private fun setupMemberInput() {
        // Both layouts re-check the submit button after every amount edit.
        binding.edtAmountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) updateSubmitButton()
            }
        })
        binding.frameLogin.visibility = View.VISIBLE
        binding.frameInputMemberLogin.visibility = View.VISIBLE
        // Enter hides the keyboard; returning false leaves the key event unconsumed, so the field
        // still handles it.
        binding.edtAmountInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard()
            }
            false

        }

        // Thousands separators are inserted into both inputs, which is why every parse in the
        // submit handler strips commas first.
        binding.edtAmountInput.addTextChangedListener(
            ThousandsSeparatorWatcher(binding.edtAmountInput)
        )
        binding.edtPointInput.addTextChangedListener(
            ThousandsSeparatorWatcher(binding.edtPointInput)
        )


        // Observer tied to this fragment's lifecycle. Only a non-null balance updates the label,
        // and the formatted label text, not the raw number, is saved to AppSettings; a null record
        // leaves the old label in place.
        balanceLiveData.observe(this) { response ->
            if (response?.currentPoints_Balance != null) {
                binding.txtCurrentPoint.text =(response.currentPoints_Balance)?.let { NumberFormatter.format(it) }
                AppSettings.getInstance(context).saveCurrentPoints(binding.txtCurrentPoint.text.toString())
            }
        }

        // Gives the all-points cell its placeholder, active and white colour strings.
        binding. checkAmout.setStateLabels(
            TextFieldStyles.getPlaceholderColorHex(rootActivity),
            TextFieldStyles.getActiveColorHex(rootActivity),
            "#FFFFFFFF"

        )
        binding. checkAmout.setText("ポイントをすべて利用する")
        // Line height comes from a separate dimension on API 28 (P) and above.
        val lineHeightDp = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            resources.getDimension(R.dimen.fragment_user_account_textview_line_height_v28)
        } else {
            resources.getDimension(R.dimen.fragment_user_account_textview_line_height)
        }
        binding.checkAmout.setTextLineHeight(lineHeightDp)
        // Toggles the cell by hand. When checked, the balance label text, commas included, is
        // copied into the point field, which is hidden and its cursor moved to the end; unchecking
        // clears the field and shows it again, so an empty field later reads as 0 points.
        binding.checkAmout.setOnClickListener { view ->
            val cell = view as CheckBoxTextCell

            val newState = !cell.isChecked()
            cell.setChecked(newState, true)
            checked = cell.isChecked()
            if (checked) {
                binding.edtPointInput.setText(binding.txtCurrentPoint.text.toString())
                binding.edtPointInput.visibility = View.GONE
                binding.edtPointInput.setSelection(
                    binding.edtPointInput.text.length
                )

            }
            else{
                binding.edtPointInput.setText("")
                binding.edtPointInput.visibility = View.VISIBLE
            }
        }

        binding.inputMemberButtonLogin.setOnDebouncedClick(activity) {
            // Empty fields count as 0. Commas are stripped and the text is parsed as Long and
            // narrowed to Int; for example '12,345' becomes 12345.
            val pointText = binding.edtPointInput.text.toString().ifEmpty { "0" }
            val pointInput = pointText.replace(",", "")
                .toLong()
                .toInt()

            val amountText = binding.edtAmountInput.text.toString().ifEmpty { "0" }
            val amountInput = amountText.replace(",", "")
                .toLong()
                .toInt()

            val currentPointText = binding.txtCurrentPoint.text
                .toString()
                .replace(",", "")

            // The balance label is parsed after its commas are stripped. A label still empty
            // because the balance has not arrived counts as a balance of 0.
            val currentPoint = currentPointText.toIntOrNull() ?: 0
            // Only an amount text of exactly '0' takes this branch. If the points fit the balance
            // nothing happens; otherwise the button is made inactive and unclickable.
            if (binding.edtAmountInput.text.toString() == "0") {
                // Don't go next screen and stay still to current screen
                if( pointInput <= currentPoint){
                    return@setOnDebouncedClick

                }
                else{
                    binding.inputMemberButtonLogin.background = ContextCompat.getDrawable(
                        rootActivity,
                        R.drawable.button_inactive_input
                    )
                    binding.inputMemberButtonLogin.isClickable = false
                    return@setOnDebouncedClick

                }

            }else
            { if (CommonMethod.isNetworkAvailable(context)) {
                // Points above the balance stop here with the popup. For example, a balance label
                // of '1,000' with 1,500 points shows it, while 1,000 points goes on to the next
                // check.
                if (pointInput > currentPoint) {
                    // The popup is attached again on every such click. Its close controls call
                    // hide(), and show() below presents it.
                    attach(
                        context =requireContext(),
                        overlayTheme = R.style.AlertDialog_AppCompat_FULLSCREEN,
                        inflater =PointErrorPopupBinding::inflate,
                        onBindView = { popupBinding ->
                            popupBinding.imgClosePointPopup.setOnClickListener{
                                hide()
                            }
                            popupBinding.txtCloseError.setOnClickListener{
                                hide()
                            }
                        },
                        contentScrollView = null
                    )

                    show()
                    return@setOnDebouncedClick
                }

                // When the points exceed the amount, the amount is sent as both the points and the
                // amount, and the Bundle carries the amount under POINT_INPUT too, so the use is
                // limited to the purchase; for example 800 points against an amount of 500 submits
                // 500 and 500.
                if (pointInput > amountInput) {
                    // The network is checked again before the request starts; when offline, the
                    // exit dialog is shown instead.
                    if (CommonMethod.isNetworkAvailable(context)) {
                        AppDispatchers.ioScope().launch {

                            // Turns the already parsed amount into text, then a float, then an Int
                            // before sending it.
                            val getIntVal = amountInput.toString().replace(",", "").toFloat()
                                .toInt()
                            when (val result =
                                PointRepository.submitUsage(
                                    pointInput = getIntVal,
                                    amount = getIntVal
                                )) {
                                is ApiResult.FetchResultSuccess -> {
                                    // The confirmation route receives the entered values plus the
                                    // point count from the response, when its data is present.
                                    val resultBundle = Bundle()
                                    // 転送する値をBundleにセット
                                    resultBundle.putInt("POINT_INPUT", amountInput)
                                    resultBundle.putInt("AMOUNT_INPUT", amountInput)

                                    val response = result.data
                                    val data = response?.data
                                    if (data != null) {
                                        resultBundle.putInt("POINT_USE", data.point)
                                    }
                                    navigateTo(
                                        fragmentName,
                                        "move_amount_comfirm",
                                        resultBundle
                                    )
                                }

                                is FetchResultFailure -> {
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        {
                                            CommonMethod.showCenteredAlert(
                                                rootActivity,
                                                getString(R.string.dialog_error_title),
                                                getString(R.string.dialog_error_mes),
                                                getString(R.string.dialog_button_ok)
                                            )
                                        },
                                        1000
                                    )

                                }

                                is FetchResultEmpty -> {
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        {
                                            CommonMethod.showCenteredAlert(
                                                rootActivity,
                                                getString(R.string.dialog_error_title),
                                                getString(R.string.dialog_error_mes),
                                                getString(R.string.dialog_button_ok)


                                            )
                                        },
                                        1000
                                    )

                                }

                            }

                        }

                    } else {
                        val title = getString(R.string.dialog_error_title)
                        val message =
                            getString(R.string.communication_can_not_performed)
                        val btnText = getString(R.string.dialog_button_close)

                        rootActivity.showExitDialog(title, message, btnText)
                    }

                } else {
                    // Points at or below the amount are sent as typed; for example 300 points
                    // against an amount of 500 submits 300 and 500.
                    if (CommonMethod.isNetworkAvailable(context)) {
                        AppDispatchers.ioScope().launch {
                            val getPoint = pointInput.toString().replace(",", "").toFloat()
                                .toInt()
                            val getAmount = amountInput.toString().replace(",", "").toFloat()
                                .toInt()
                            when (val result =
                                PointRepository.submitUsage(
                                    pointInput = getPoint,
                                    amount = getAmount
                                )) {
                                is ApiResult.FetchResultSuccess -> {
                                    // An empty point field means no points were entered, so the
                                    // flag is set and POINT_INPUT is left out of the Bundle,
                                    // although 0 was still sent in the request.
                                    val resultBundle = Bundle()
                                    // 転送する値をBundleにセット
                                    if (binding.edtPointInput.text.toString() == "") {
                                        pointInputCleared = true
                                    } else {
                                        resultBundle.putInt("POINT_INPUT", pointInput)
                                    }
                                    resultBundle.putInt("AMOUNT_INPUT", amountInput)

                                    val response = result.data
                                    val data = response?.data
                                    if (data != null) {
                                        resultBundle.putInt("POINT_USE", data.point)
                                    }
                                    navigateTo(
                                        fragmentName,
                                        "move_amount_comfirm",
                                        resultBundle
                                    )

                                }

                                is FetchResultFailure -> {
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        {
                                            CommonMethod.showCenteredAlert(
                                                rootActivity,
                                                getString(R.string.dialog_error_title),
                                                getString(R.string.dialog_error_mes),
                                                getString(R.string.dialog_button_ok)


                                            )
                                        },
                                        1000
                                    )
                                }

                                is FetchResultEmpty -> {
                                    Handler(Looper.getMainLooper()).postDelayed(
                                        {
                                            CommonMethod.showCenteredAlert(
                                                rootActivity,
                                                getString(R.string.dialog_error_title),
                                                getString(R.string.dialog_error_mes),
                                                getString(R.string.dialog_button_ok)


                                            )
                                        },
                                        1000
                                    )
                                }

                            }

                        }

                    } else {
                        val title = getString(R.string.dialog_error_title)
                        val message =
                            getString(R.string.communication_can_not_performed)
                        val btnText = getString(R.string.dialog_button_close)

                        rootActivity.showExitDialog(title, message, btnText)
                    }
                }
            }
            else {
                // Being offline before any check shows the exit dialog with the close button text.
                val title = getString(R.string.dialog_error_title)
                val message =
                    getString(R.string.communication_can_not_performed)
                val btnText = getString(R.string.dialog_button_close)

                rootActivity.showExitDialog(title, message, btnText)
            }
            }



        }
        // Back returns to the point card route with no Bundle.
        binding.previousScreenButton.setOnDebouncedClick(activity ) {
            navigateTo(
                fragmentName,
                "move_member_point_card",
                null
            )
        }
    }
    /* ================================
        UNLOGIN INPUT
       ================================ */

    private fun setupGuestInput() {
        // Guest layout: the login frame is hidden and the guest frame shown, and neither the point
        // field nor the all-points cell is set up here.
        binding.edtAmountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) updateSubmitButton()
            }
        })
        binding.frameNotLogin.visibility = View.VISIBLE
        binding.frameLogin.visibility = View.GONE
        binding.frameInputMemberLogin.visibility = View.VISIBLE
        // Unlike the member observer, a null record or balance clears the label, and nothing is
        // saved.
        balanceLiveData.observe(this) { response ->
            binding.txtCurrentPoint.text =
                response?.currentPoints_Balance?.let { NumberFormatter.format(it) }
        }
        binding.edtAmountInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                hideKeyboard()
            }
            false

        }
        // The login button always gets the active style.
        TextFieldStyles.applyDeleteTextStyle(
            rootActivity,
            binding.inputNotLogin
        )
        // Flags the login request before moving to the login route.
        binding.inputNotLogin.setOnDebouncedClick(activity) {
            loginRequested = true
            navigateTo(
                fragmentName,
                "move_user_account_login",
                null
            )
        }

        binding.edtAmountInput.addTextChangedListener(
            ThousandsSeparatorWatcher(binding.edtAmountInput)
        )

        binding.inputMemberButtonLogin.setOnDebouncedClick(activity) {
            // An amount of exactly '0' disables the button and keeps this screen.
            if (binding.edtAmountInput.text.toString() == "0") {
                // Don't go next screen and stay still to current screen
                binding.inputMemberButtonLogin.background = ContextCompat.getDrawable(
                    rootActivity,
                    R.drawable.button_inactive_input
                )
                binding.inputMemberButtonLogin.isClickable = false
                return@setOnDebouncedClick

            }else{
                if (CommonMethod.isNetworkAvailable(context)) {
                    // The amount is parsed on the main thread before the coroutine starts; guests
                    // always submit 0 points.
                    val amountText = binding.edtAmountInput.text.toString().ifEmpty { "0" }
                    val getAmountInputInt = amountText.replace(",", "")
                        .toLong()
                        .toInt()
                    AppDispatchers.ioScope().launch {
                        val getIntVal =
                            getAmountInputInt.toString().replace(",", "").toFloat()
                                .toInt()

                        when (val result =
                            PointRepository.submitUsage(pointInput = 0, amount = getIntVal)) {
                            is ApiResult.FetchResultSuccess -> {
                                // Success marks the amount as cleared and passes 0 points, the
                                // parsed amount and, when present, the point value from the
                                // response.
                                amountInputCleared = true
                                val resultBundle = Bundle()
                                // 転送する値をBundleにセット
                                resultBundle.putInt("POINT_INPUT", 0)
                                resultBundle.putInt("AMOUNT_INPUT", getAmountInputInt)

                                val response = result.data
                                val data = response?.data
                                if (data != null) {
                                    resultBundle.putInt("POINT_USE", data.point)
                                }
                                navigateTo(
                                    fragmentName,
                                    "move_amount_comfirm",
                                    resultBundle
                                )

                            }

                            is FetchResultFailure -> {
                                Handler(Looper.getMainLooper()).postDelayed(
                                    {
                                        CommonMethod.showCenteredAlert(
                                            rootActivity,
                                            getString(R.string.dialog_error_title),
                                            getString(R.string.dialog_error_mes),
                                            getString(R.string.dialog_button_ok)


                                        )
                                    },
                                    1000
                                )

                            }

                            is FetchResultEmpty -> {
                                Handler(Looper.getMainLooper()).postDelayed(
                                    {
                                        CommonMethod.showCenteredAlert(
                                            rootActivity,
                                            getString(R.string.dialog_error_title),
                                            getString(R.string.dialog_error_mes),
                                            getString(R.string.dialog_button_ok)

                                        )
                                    },
                                    1000
                                )

                            }

                        }

                    }

                }else{
                    val title = getString(R.string.dialog_error_title)
                    val message =
                        getString(R.string.communication_can_not_performed)
                    val btnText = getString(R.string.dialog_button_close)

                    rootActivity.showExitDialog(title, message, btnText)
                }
            }

        }
        // Back returns to the point card route with no Bundle, as in the member layout.
        binding.previousScreenButton.setOnDebouncedClick(activity ) {
            navigateTo(
                fragmentName,
                "move_member_point_card",
                null
            )
        }
    }

}
