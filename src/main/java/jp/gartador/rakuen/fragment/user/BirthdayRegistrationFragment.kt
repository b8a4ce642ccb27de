/*
 * Shows a screen where a member picks a birthday from a date picker and registers it, and shows
 * the birthday coupon's text and image. onCreateView takes the host RootActivityImpl, builds the
 * BirthdayCouponViewModel, starts a coupon fetch (v2 setting) or request (otherwise), inflates the
 * binding and runs setUpViews. setUpViews inserts the date field and wires the picker, register
 * and back buttons. onViewCreated collects the view model's uiState and fills the fields on
 * success or shows error dialogs. rootActivity, imageLoaderService and binding must all be set
 * before setUpViews runs, because setUpViews and the image loaders read them.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.binding.UserBirthdayRegistrationBinding
import io.sentry.android.core.SentryLogcatAdapter
import java.text.ParseException
import java.util.Locale
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.fragment.ui.components.InputField
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.omiseapp.OmiseAppApplication
import jp.gartador.rakuen.omiseapp.service.ImageLoader
import jp.gartador.rakuen.omiseapp.viewmodel.BirthdayCouponViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.storage.DensityUtil
import app.storage.setOnClickDebouncedWithListener
import app.storage.setOnDebouncedClick

class BirthdayRegistrationFragment : AbstractCommonFragment() {
    /**
     * Used only by the two coupon image loaders; their completion callbacks post back to the main
     * thread through DensityUtil.postOnMainThread before they touch any view.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Assigned in onCreateView just before setUpViews; every view access goes through
     * requireBinding, which throws NullPointerException while this is still null.
     */
    private var binding: UserBirthdayRegistrationBinding? = null
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var imageLoaderService: ImageLoader
    private var viewModel: BirthdayCouponViewModel? = null
    /**
     * Created in setUpViews and read by the picker, the register button and both update methods;
     * uiState is only collected from onViewCreated, after setUpViews has set it.
     */
    private lateinit var dateOfBirthText:InputField
    /**
     * Applies the delete-button style and makes the button clickable; called once at the end of
     * setup and again after each picked date, so an empty field is caught by the click handler's
     * check rather than by a disabled button.
     */
    private fun enableRegisterButton() {
        TextFieldStyles.applyDeleteButtonStyle(rootActivity, requireBinding().doRegisterButton)
        requireBinding().doRegisterButton.isClickable = true
    }

    private fun requireBinding(): UserBirthdayRegistrationBinding =
        binding!!

    // 画像インジケータの非表示
    private fun hideCouponImage() {
        // Hides only the indicator layout; callers that have no image also set birthdayImageView
        // to GONE themselves.
        requireBinding().birthdayImageIndicatorLinearLayout.visibility = View.GONE
    }
    /**
     * Colours the indicator, loads the v1 image if needed, inserts the date field, then wires the
     * picker, register and back buttons.
     */
    private fun setUpViews() {
        showLoading()
        // v1機能での画像クーポン表示
        val couponSetting = rootActivity.omiseViewModel.couponSetting
        couponSetting?.let {
            // The v1 image loads only when v1 is used and v2 is not; for v2 the image is loaded
            // later, by updateFieldsAndCoupon, once the coupon data has arrived.
            if (it.is_v1coupon_used == 1 && it.is_v2coupon_used != 1) {
                loadBirthdayCoupon()
            }
        }
        val birthdayLineLayout = requireBinding().dateOfBirthInputLinearLayout
        // Position of the label inside the row; the new field goes right after it.
        val birthdayTextIndex = birthdayLineLayout.indexOfChild(requireBinding().birthdayLabelLinearLayout)
        dateOfBirthText = TextFieldStyles.createInputField(rootActivity,resources.getString(R.string.register_birthday_format_text),
            showUnderline = true, showDrawableRight = false
        )
        // 位置は birthdayLabelLinearLayout の次（インデックスが 1 つ上の位置）
        birthdayLineLayout.addView(
            dateOfBirthText,
            birthdayTextIndex + 1,
            LayoutParamsFactory.create(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0f,
                10f,
                0f,
                0f,
            )
        )

        // Opens a date picker seeded from the current text, or from today when the field is empty.
        dateOfBirthText.setOnClickDebouncedWithListener {
            val birthText = it as EditText
            val calendar = Calendar.getInstance()
            var year = calendar.get(Calendar.YEAR)
            var month = calendar.get(Calendar.MONTH)
            var day = calendar.get(Calendar.DATE)
            if (birthText.text.toString() != "") {
                val simpleDateFormat =
                    SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN)
                try {
                    // If parsing fails, the calendar keeps today's time, so the picker opens on
                    // today; for "1990/05/12" it opens on year 1990, month 4 (zero-based) and day
                    // 12.
                    calendar.time = simpleDateFormat.parse(birthText.text.toString())
                } catch (e: ParseException) {
                    SentryLogcatAdapter.e(tag, "ParseException occurred:", e)
                }
                year = calendar.get(Calendar.YEAR)
                month = calendar.get(Calendar.MONTH)
                day = calendar.get(Calendar.DATE)
            }
            val newCalendar = Calendar.getInstance()
            val picker = DatePickerDialog(
                // Activity.
                rootActivity,
                // Spinner color.
                AlertDialog.THEME_HOLO_LIGHT,
                // Listener that event occurs when date selection ends.
                null,
                // Initial Year.
                year,
                // Initial Month.
                month,
                // Initial Day.
                day
            )
            // Set maximum date: when current date
            picker.datePicker.maxDate = newCalendar.timeInMillis
            // Dialog Title.
            picker.setTitle("")
            // Hides the calendar view, leaving only the holo spinners.
            picker.datePicker.calendarViewShown = false
            // Set Listener.
            picker.setOnDateSetListener { _, y, m, d ->
                val date =
                    String.format("%04d/%02d/%02d", y, (m + 1), d)
                dateOfBirthText.setText(date)
                enableRegisterButton()
            }
            picker.show()
        }
        val registerButton: Button = requireBinding().doRegisterButton
        registerButton.setOnDebouncedClick(activity) {
            // Without a date, only an OK alert is shown and nothing is sent.
            if (dateOfBirthText.text.isNullOrEmpty()) {
                val alert = AlertDialog.Builder(rootActivity)
                    .setMessage(getString(R.string.error_not_input_birthday))
                    .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ ->
                        // OKを押した場合
                    }
                    .show()
                // Set after show; once set, back or an outside tap cannot dismiss the alert, so
                // only its button closes it.
                alert.setCancelable(false)
            } else {
                // On Yes, registerUserBirthday gets the app id, the member id and the text in
                // yyyy/MM/dd form; the outcome comes back through uiState as
                // "succeeded_register_user_birthday" or "failed_register_user_birthday".
                val alert = AlertDialog.Builder(rootActivity)
                    .setTitle(getString(R.string.dialog_confirm_title))
                    .setMessage(getString(R.string.setting_birthday_attention))
                    .setPositiveButton(getString(R.string.dialog_button_yes)) { _, _ ->
                        viewModel?.registerUserBirthday(rootActivity.container_app_id, RootActivityImpl.memberInfo.memberId, dateOfBirthText.text.toString())
                    }
                    .setNegativeButton(getString(R.string.dialog_button_no)) { _, _ ->
                    }
                    .show()
                alert.setCancelable(false)
            }
        }

        // 戻るボタン
        val backButton: Button = requireBinding().backButton
        backButton.setOnDebouncedClick(activity) {
            rootActivity.supportFragmentManager.popBackStack()
        }
        enableRegisterButton()
        // Posted instead of called directly, so the reset to the top runs only after this setup
        // pass has returned.
        DensityUtil.postOnMainThread{
            requireBinding().scrollView.scrollTo(0,0)
        }
    }
    /**
     * Only sets the indicator's colour; it does not change its visibility.
     */
    private fun showLoading() {
        // ローディング表示色設定
        TextFieldStyles.apply {
            applyProgressIndicatorColor(rootActivity,requireBinding().circularProgressIndicator)
        }
    }
    private fun loadBirthdayCoupon() {
        // Reads the v1 image setting from the app config rather than from this view model.
        val couponSetting =  rootActivity.omiseViewModel?.appConfig?.birthdayCouponSetting
        if (couponSetting == null) {
            hideCouponImage()
            requireBinding().birthdayImageView.visibility = View.GONE
            return
        }
        // A setting without a file id gets the bundled slide drawable; otherwise the image is
        // loaded by its id, and the indicator is hidden once loading reports back, whether or not
        // an error occurred.
        if (couponSetting.coupon_image_file_id == null) {
            hideCouponImage()
            val slideParams = ResourcesCompat.getDrawable(resources, R.drawable.birthday_coupon_image_slide, null)
            requireBinding().birthdayImageView.setImageDrawable(slideParams)
        } else {
            coroutineScope.launch {
                imageLoaderService.loadImage(
                    rootActivity,
                    couponSetting.coupon_image_file_id.toString(),
                    requireBinding().birthdayImageView,
                    null,
                    onCompleted = { error ->
                        // 読み込み結果の通知後、インジケータを非表示
                        DensityUtil.postOnMainThread {
                            hideCouponImage()
                        }
                    }
                )
            }
        }
    }

    private fun loadBirthdayV2Coupon() {
        // The v2 image comes from the coupon data loaded into the view model, not from the app
        // config.
        val coupon =  viewModel?.couponData
        if (coupon == null) {
            hideCouponImage()
            requireBinding().birthdayImageView.visibility = View.GONE
            return
        }
        // クーポン種別が1、または画像ファイルIDがnullの場合
        if (coupon.isDefaultImage == 1|| coupon.couponImageId == null) {
            hideCouponImage()
            val slideParams = ResourcesCompat.getDrawable(resources, R.drawable.birthday_coupon_image_slide, null)
            requireBinding().birthdayImageView.setImageDrawable(slideParams)
        } else {
            coroutineScope.launch {
                imageLoaderService.loadImage(
                    rootActivity,
                    coupon.couponImageId.toString(),
                    requireBinding().birthdayImageView,
                    null,
                    onCompleted = { error ->
                        // 読み込み結果の通知後、インジケータを非表示
                        DensityUtil.postOnMainThread {
                            hideCouponImage()
                        }
                    }
                )
            }
        }
    }

    /**
     * Used when v2 coupons are off; fills the text only, with no image.
     */
    private fun updateFields() {
        viewModel?.let {
            // 登録済み
            if (it.hasBirthday) {
                // 登録済みであれば、登録ボタンは非表示にする
                requireBinding().registrationButtonLinearLayout.visibility =
                    View.GONE
                dateOfBirthText.setText(
                    it.birthday)
                // A disabled field gets no clicks, so an already registered birthday cannot reopen
                // the picker.
                dateOfBirthText.isEnabled = false
            }
            // Content and attention are set whether or not a birthday is registered.
            requireBinding().birthdayCouponExplainTextView.text = it.content
            requireBinding().birthdayCouponTermsOfUseTextTextView.text = it.attention
        }
    }

    /**
     * Same as updateFields, but first loads the v2 coupon image from the view model's data.
     */
    private fun updateFieldsAndCoupon() {
        viewModel?.let {
            loadBirthdayV2Coupon()
            // 登録済み
            if (it.hasBirthday) {
                // 登録済みであれば、登録ボタンは非表示にする
                requireBinding().registrationButtonLinearLayout.visibility =
                    View.GONE
                dateOfBirthText.setText(
                    it.birthday)
                dateOfBirthText.isEnabled = false
            }
            requireBinding().birthdayCouponExplainTextView.text = it.content
            requireBinding().birthdayCouponTermsOfUseTextTextView.text = it.attention
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This tag is what the parse-error log in the picker reports under.
        tag = "UserBirthdayRegistrationFragment"

        // Throws if the fragment is not attached to a RootActivityImpl.
        rootActivity = (activity as RootActivityImpl?)!!
        // ViewModel 初期化
        val appContainer = OmiseAppApplication.appContainer
        val repository = appContainer.settingsRepository

        rootActivity.let {
            val factory = BirthdayCouponViewModel.Factory(
                rootActivity = it,
                couponRepository = repository
            )
            // The provider returns the instance already kept for this fragment if there is one;
            // the factory is used only when none exists.
            viewModel = ViewModelProvider(this, factory)[BirthdayCouponViewModel::class.java]
            // A view model kept across a recreation lets go of the destroyed activity.
            viewModel?.rootActivity = it
            // ImageLoader を取得
            imageLoaderService = ImageLoader.getOrCreate(it)
        }
        val couponSetting = rootActivity.omiseViewModel.couponSetting

        // With v2 coupons the member-specific fetch is used; otherwise requestBirthdayCoupon is
        // called with an empty second argument.
        if (couponSetting != null && couponSetting.is_v2coupon_used == 1) {
            viewModel?.fetchBirthdayCoupon(
                rootActivity.container_app_id,
                RootActivityImpl.memberInfo.memberId
            )
        } else {
            viewModel?.requestBirthdayCoupon(
                rootActivity.container_app_id,
                ""
            )
        }

        // Must come before setUpViews, which reads views through requireBinding.
        binding = UserBirthdayRegistrationBinding.inflate(inflater, container, false)

        setUpViews()

        return requireBinding().root
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onPause() {
        super.onPause()
        // The view model is reset on every pause, not only when the fragment is removed.
        viewModel?.reset()
    }

    override fun onResume() {
        super.onResume()
        rootActivity.clearPendingFlag()
        // Icon states and navigation refresh are applied only when a home fragment exists.
        rootActivity.homeFragment?.let {
            it.setLeftIconState(1)
            it.setRightIconState(1)
            it.setLeftClickListener(View.INVISIBLE)
            it.setRightClickListener(View.INVISIBLE)
            rootActivity.refreshNavigation(true)
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ViewModel UiStateの遷移をコレクト
        lifecycleScope.launch {
            // Collection starts when the view reaches CREATED and is cancelled when the view is
            // destroyed, so events after that are not handled here.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel?.uiState?.collect { event ->
                    when (event) {
                        is UiState.Loading -> rootActivity.setLoadingDialog(true)
                        is UiState.SuccessWithData -> {

                            // Assumes the payload is a String, so any other type throws
                            // ClassCastException; strings other than the two keys below only hide
                            // the loading dialog.
                            when (event.data as String) {
                                "got_birthday_coupon", "succeeded_register_user_birthday" -> {
                                    val couponSetting = rootActivity.omiseViewModel.couponSetting
                                    // The coupon setting is checked again at each event, so the
                                    // same branch choice as in onCreateView applies.
                                    if (couponSetting != null && couponSetting.is_v2coupon_used == 1) {
                                        // v2 クーポン使う
                                        updateFieldsAndCoupon()
                                    } else {
                                        // v2 クーポン使わない
                                        updateFields()
                                    }
                                }
                            }
                            // Runs for every success event, including ones with unmatched keys.
                            rootActivity.setLoadingDialog(false)
                        }
                        is UiState.Error -> {
                            rootActivity.setLoadingDialog(false)
                            // Only these two error keys show a dialog; any other error just hides
                            // the loading dialog.
                            when (event.error) {
                                "not_found_birthday_coupon" ->{
                                    val alert = AlertDialog.Builder(rootActivity)
                                        .setTitle(getString(R.string.dialog_error_title))
                                        .setMessage(getString(R.string.error_not_found_birthday_coupon))
                                        .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ ->
                                            // OKを押した場合
                                            rootActivity.supportFragmentManager.popBackStack()
                                        }
                                        .show()
                                    alert.setCancelable(false)
                                }
                                "failed_register_user_birthday" -> {
                                    val alert = AlertDialog.Builder(rootActivity)
                                        .setTitle(getString(R.string.dialog_error_title))
                                        .setMessage(getString(R.string.error_failed_register_user_birthday))
                                        .setPositiveButton(getString(R.string.dialog_button_ok)) { _, _ ->
                                            // OKを押した場合
                                        }
                                        .show()
                                    alert.setCancelable(false)
                                }
                            }
                        }
                        else -> {}

                    }
                }
            }
        }
    }

}
