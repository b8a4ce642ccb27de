/*
 * Shows the stamp-earned animation and reward popup for a stamp rally spot reached by QR code or
 * keyword, and can publish that stamp first. initView reads the arguments. With "isCompletedStamp"
 * true, it takes the reward values from the activity-scoped StampRallyViewModel. It always calls
 * loadEventDetails, which feeds updateEventDetailsPart to play the animation and fill the popup.
 * With "isCompletedStamp" false, loadEventForStamp also picks the spot and calls publishSpotStamp
 * or publishEventStamp; these show an alert or reload the details after 100 ms. completeMessage,
 * rewardPoints and gmoPoints are shared fields that initView and updateEventDetailsPart overwrite
 * and showCompletedAlert reads.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.Manifest.permission
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import app.storage.NumberFormatter
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.EventDetailsResponse
import jp.gartador.rakuen.data.model.PublishStampedResponse
import jp.gartador.rakuen.data.model.Spot
import jp.gartador.rakuen.databinding.FragmentAnimationStampRallyBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import repository.EventRepository

class QRCodeKeywordStampRallyFragment : BaseFragment<FragmentAnimationStampRallyBinding>(
    FragmentAnimationStampRallyBinding::inflate
) {

    /**
     * Obtained from the activity's ViewModelProvider, so it is shared with other screens of that
     * activity; it must be set in initView before any method that uses it runs.
     */
    private lateinit var stampRallyViewModel: StampRallyViewModel
    /**
     * Receives the data of each successful publish call.
     */
    private val publishStampedData = MutableLiveData<PublishStampedResponse?>()
    private val eventDetailsData = MutableLiveData<EventDetailsResponse?>()
    /**
     * True only when the "isCompletedStamp" argument is true; it is forwarded to the completion
     * alert.
     */
    private var isOpenMoveFlag : Boolean = false
    var completeMessage : String? = null
    var gmoPoints : Int = 0
    var rewardPoints :Int = 0
    /**
     * Index into the event's spots after sorting by sort_order; initView replaces it with the
     * SPOT_INDEX argument.
     */
    var spotIndex : Int = NetworkConstants.ERROR_500_SPOT_INDEX
    /**
     * Both coordinates at 0.0 are taken to mean no location, and the publish calls then send null
     * for them.
     */
    var latitude : Double = 0.0
    var longitude : Double = 0.0
    var stampMessage: String = ""
    /**
     * Only a null or missing SCREENID_KEY falls back to ANIMATION_STAMP_DETAIL; a string that is
     * not an enum name makes valueOf throw IllegalArgumentException.
     */
    override fun getScreenId(): BaseViewModel.ScreenID {
        val bundle: Bundle? = arguments
        var screenId = bundle?.getString(StampRallyConstants.SCREENID_KEY)

        return screenId?.let { BaseViewModel.ScreenID.valueOf(it) } ?: BaseViewModel.ScreenID.ANIMATION_STAMP_DETAIL
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun initView() {
        stampRallyViewModel = ViewModelProvider(requireActivity())[StampRallyViewModel::class.java]

        val bundleCompleted = arguments
        // Bundle.getBoolean yields false when the key is missing, so this is null only when the
        // fragment has no arguments.
        val isCompletedStamp = bundleCompleted?.getBoolean("isCompletedStamp")
        val bundle: Bundle? = arguments
        var qrHash = bundle?.getString(StampRallyConstants.QR_HASH).orEmpty()
        val keyword = bundle?.getString(StampRallyConstants.KEYWORD).orEmpty()
        stampMessage = bundle?.getString(StampRallyConstants.STAMP_MESSAGE).orEmpty()
        spotIndex = bundle?.getInt(StampRallyConstants.SPOT_INDEX, StampRallyConstants.ERROR_500_SPOT_INDEX) ?: StampRallyConstants.ERROR_500_SPOT_INDEX
        // The popup card starts by fading out; the animator listener in updateEventDetailsPart
        // brings it back.
        binding.animationPopupCard.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.fade_out));

        // On the completed path, points come from the view model. A rewardPoints string that does
        // not parse, such as "abc", becomes 0.
        isCompletedStamp?.let { isOpenMove ->
            if(isOpenMove)
            {
                isOpenMoveFlag = isOpenMove
                binding.closeImage.visibility = View.GONE
                this.completeMessage = stampRallyViewModel.completionMessage.value
                val rewardPointsGuest = stampRallyViewModel.rewardPoints.value
                rewardPoints = rewardPointsGuest?.toIntOrNull() ?: 0
                binding.pointPopupText.text = NumberFormatter.format(rewardPoints.toString())
                binding.pointTitlePopupLayout.visibility = View.VISIBLE
                val gmoPointsGuest = stampRallyViewModel.rewardGmoHousePayPoints.value
                this.gmoPoints = gmoPointsGuest ?: 0
            }
        }

        // gmoPoints is still 0 here unless the completed branch above set it, so the point row
        // stays hidden on the publish path until updateEventDetailsPart runs.
        if (GMOTPUtility.isHouseEnabled(requireContext())){
            val houseText = GMOTPUtility.getCustomPointText(requireContext())
            binding.totalpoinTitle.text = "$houseText リワードポイント"
            if(NumberFormatter.format(gmoPoints.toString()) != "0"){
                binding.pointTitleLayout.visibility = View.VISIBLE
            }
            binding.pointText.text = NumberFormatter.format(gmoPoints.toString())
        } else {
            binding.totalpoinTitle.text = "ポイント数"
        }

        val bundleParams = arguments
        // Bundle.getInt returns 0 for a missing key, so eventId is null only when there are no
        // arguments.
        val eventId = bundleParams?.getInt("eventId")

        // This request runs on both paths, and its result starts the animation and fills the
        // popup.
        eventId?.let { loadEventDetails(it) }
        if (isCompletedStamp == false){
            if(qrHash.isEmpty()){
                val qr = bundle?.getString("qr_url").orEmpty()
                try {
                    // substringAfter returns the whole string when "qr=" is absent, so "a?qr=abc"
                    // gives "abc" and "abc" stays "abc". The hash is empty only if qr_url is empty
                    // or ends with "qr=".
                    qrHash = qr.substringAfter("qr=")
                    if(qrHash.isEmpty()){
                        CommonMethod.showErrorToastCenter(context)
                    }
                } catch (exception : Exception){
                    CommonMethod.showErrorToastCenter(context)
                }
            }
            // This runs even after the error toast, so the publish request may carry an empty
            // hash.
            eventId?.let { loadEventForStamp(it, qrHash, keyword) }
        }
        setUpGUI()
    }

    /**
     * Turns the fine location permission state into an action. With permission granted it asks the
     * root activity to update the location. After a rationale dialog or on a first request, it
     * asks for the permission. When the permission is denied, it offers the app settings screen.
     * It returns at once when there is no root activity.
     */
    fun getMyLocation(){//現在地座標の取得
        val activity: RootActivityImpl = getRootActivity() ?: return
        val step: PermissionStep = isFineLocationGranted()
        when(step) {
            PermissionStep.HasPermission -> {
                activity.updateLocation()
            }

            PermissionStep.ShouldShowRationale -> {
                CommonMethod.showMultiButtonAlert(
                    BaseViewModel.ScreenID.ANIMATION_STAMP_DETAIL,
                    getString(R.string.dialog_title_alert_common),
                    getString(R.string.location_alert_explanation_text),
                    getString(R.string.dialog_button_not),
                    getString(R.string.dialog_button_ok),
                    RootActivity.DialogButtonTap.NEGATIVE,
                    getString(R.string.dialog_check_nagative)
                ) { dialogTap ->
                    if (dialogTap == RootActivity.DialogButtonTap.POSITIVE) {
                        requirePermission()
                    }
                }
            }

            PermissionStep.FirstTime -> { requirePermission() }

            PermissionStep.Denied -> {
                activity?.showDialog(BaseViewModel.ScreenID.ANIMATION_STAMP_DETAIL,
                    getString(R.string.location_alert_title), getString(R.string.location_alert_text),
                    getString(R.string.dialog_button_not), getString(R.string.dialog_button_ok)) { res ->
                    if (res == RootActivity.DialogButtonTap.POSITIVE) {
                        activity.openAppDetailSetting()
                    }
                }
            }
        }
    }

    /**
     * Fetches on the IO dispatcher and hands a success to the main scope, because
     * updateEventDetailsPart touches views. A failure and an empty result both show an error
     * dialog after 1000 ms.
     */
    private fun loadEventDetails(eventId: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = EventRepository.loadEvent(eventId)
            if (result is ApiResult.FetchResultSuccess) {
                AppDispatchers.mainScope().launch {
                    updateEventDetailsPart(result.body?.data)
                }
            }
            if (result is FetchResultFailure) {
                Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable(), 1000)
            }
            if (result is FetchResultEmpty) {
                Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRetryRunnable(),1000)
            }
        }
    }

    // イベント詳細を取得し、対象スポットのスタンプを発行する
    private fun loadEventForStamp(eventId: Int, qrHash: String, keyword: String) {
        // Loads the event again to resolve which spot the stamp belongs to; on failure or an empty
        // result nothing is published and no dialog is shown here.
        CoroutineScope(Dispatchers.IO).launch {
            val result = EventRepository.loadEvent(eventId)
            if (result is ApiResult.FetchResultSuccess) {
                AppDispatchers.mainScope().launch {
                    eventDetailsData.postValue(result.body?.data)
                    result.body?.data?.let { data ->
                        val spot = data.eventDetails.spots.sortedBy { it.sort_order }.getOrNull(spotIndex) ?: return@let
                        if (latitude == 0.0 && longitude == 0.0) {
                            // reward_trigger 2 selects the spot endpoint and any other value the
                            // event endpoint. For example, trigger 1 with latitude 35.0 calls
                            // publishEventStamp with both coordinates.
                            if (data.eventDetails.reward_trigger == 2) {
                                publishSpotStamp(spot.id, qrHash, keyword, null, null)
                            } else {
                                publishEventStamp(spot.id, qrHash, keyword, null, null)
                            }
                        } else if (data.eventDetails.reward_trigger == 2) {
                            publishSpotStamp(spot.id, qrHash, keyword, latitude, longitude)
                        } else {
                            publishEventStamp(spot.id, qrHash, keyword, latitude, longitude)
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the view model with the event details, then picks the spot whose values drive the
     * popup.
     */
    private fun updateEventDetailsPart (eventDetails: EventDetailsResponse?){
        stampRallyViewModel.onEventDetailsLoaded(eventDetails)
        eventDetails?.let { response ->
            val usedStampList : List<Spot>  = response.eventDetails.spots
            val sortUsedStamped = usedStampList.sortedBy { it.sort_order }
            // Starts with the first sorted spot and replaces it only when spotIndex is in range.
            // With three spots, index 1 picks the second spot and index 5 keeps the first.
            var sortUsedStampedAni = sortUsedStamped[0]
            if(sortUsedStamped.size > spotIndex){
                sortUsedStampedAni = sortUsedStamped[spotIndex]
            }
            withBinding {
                it.animationView.scaleType = ImageView.ScaleType.CENTER_CROP
                // The listener is added before playAnimation so that onAnimationStart sees the
                // first start.
                it.animationView.addAnimatorListener(object : AnimatorListenerAdapter() {

                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)

                        it.closeImage.visibility = View.GONE
                        it.animationPopupCard.visibility = View.GONE
                        it.animationView.visibility = View.VISIBLE
                        it.animationPopupCard.animation = AnimationUtils.loadAnimation(getRootActivity()?.applicationContext, R.anim.fade_in)

                        // 遅延後にポップアップカードを表示
                        it.animationPopupCard.animate()
                            .setDuration(500)
                            .setStartDelay(800)
                            .withStartAction {
                                it.animationPopupCard.visibility = View.VISIBLE
                                it.closeImage.visibility = View.VISIBLE
                            }
                            .start()
                    }
                })
                it.animationView.playAnimation()

                it.closeImage.setOnClickListener{
                    stampRallyViewModel.close()
                }
                // reward_trigger 1 takes the message and points from the event, and any other
                // value takes them from the chosen spot. This overwrites what initView copied from
                // the view model.
                if(response.eventDetails.reward_trigger == 1){
                    completeMessage = response.eventDetails.complete_message ?: ""
                    rewardPoints = response.eventDetails.reward_points ?: 0
                    gmoPoints = response.eventDetails.reward_gmo_house_pay_points ?: 0
                }else{
                    completeMessage = sortUsedStampedAni.complete_message_spot ?: ""
                    rewardPoints = sortUsedStampedAni.reward_points_spot ?: 0
                    gmoPoints = sortUsedStampedAni.reward_gmo_house_pay_points ?: 0
                }
                if (!completeMessage.isNullOrEmpty()) {
                    it.completeMessageText.visibility = View.VISIBLE
                    it.completeMessageText.text = completeMessage
                }

                // Both point fields must be null for the coupon text or the unformatted gmoPoints
                // to appear. If only reward_points_spot is 50, the else branch shows the formatted
                // 50.
                if(response.eventDetails.reward_points == null && sortUsedStampedAni.reward_points_spot == null){
                    if(sortUsedStampedAni.reward_v2_coupon != null){
                        it.buttonText.text = "クーポンを表示する"
                    }else if(response.eventDetails.reward_gmo_house_pay_points != null || sortUsedStampedAni.reward_gmo_house_pay_points != null){
                        it.pointPopupText.text = gmoPoints.toString()
                        it.pointTitlePopupLayout.visibility = View.VISIBLE
                    }
                }else{
                    it.pointPopupText.text = NumberFormatter.format(rewardPoints.toString())
                    it.pointTitlePopupLayout.visibility = View.VISIBLE
                }
                it.buttonText.setOnClickListener{
                    // The coupon list opens when neither points field is set and either a coupon
                    // exists or no GMO points are set; otherwise the user goes to point history.
                    if(response.eventDetails.reward_points == null && sortUsedStampedAni.reward_points_spot == null && (sortUsedStampedAni.reward_v2_coupon != null || (response.eventDetails.reward_gmo_house_pay_points == null && sortUsedStampedAni.reward_gmo_house_pay_points == null))){
                        // Both branches close through the view model before navigating, using this
                        // screen's id as the source.
                        stampRallyViewModel.close()
                        getRootActivity()?.navigateTo(getScreenId(),"move_coupon_list_new",null)
                    }else{
                        stampRallyViewModel.close()
                        getRootActivity()?.navigateTo(getScreenId(),"move_history_point",null)
                    }
                }
            }

        }
    }

    private fun setUpGUI() {
        // After the toast is shown, the argument is set to "", so later calls with the same
        // arguments skip it.
        arguments?.getString("toast")?.let { message ->
            if (message.isNotEmpty()) {
                CommonMethod.showToast(context, message)
                arguments?.putString("toast", "")
            }
        }
    }

    /**
     * The checks run in order. A granted permission wins first, then the rationale flag, and only
     * then does the root activity's hasAskedCall tell a denied state from a first request. No root
     * activity counts as a first request.
     */
    private fun isFineLocationGranted(): PermissionStep {
        if(ContextCompat.checkSelfPermission(requireContext(),
                permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GRANTED
            return PermissionStep.HasPermission
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                permission.ACCESS_FINE_LOCATION)) {
            // FirstTime or Denied
            return PermissionStep.ShouldShowRationale
        } else if(getRootActivity()?.hasAskedCall() == true) {
            // Denied
            return PermissionStep.Denied
        } else {
            // FirstTime
            return PermissionStep.FirstTime
        }
    }

    /**
     * This runs on the Main dispatcher. is_completed 1 wins over is_got 1; otherwise the event
     * details are reloaded after 100 ms so the animation and popup follow the new stamp.
     */
    private fun publishSpotStamp(spotId: Int, qr : String, keyword: String, lat: Double?, lng: Double?){
        CoroutineScope(Dispatchers.Main).launch {
            val result = EventRepository.publishSpotStamp(spotId, qr, keyword, lat, lng)
            if (result is ApiResult.FetchResultSuccess) {
                publishStampedData.postValue(result.body?.data)
                result.body?.data?.let { data ->
                    if (data.is_completed == 1) {
                        showCompletedAlert(stampMessage)
                    } else if (data.is_got == 1) {
                        showAlreadyGotAlert(stampMessage)
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The event id is read from the arguments again here, not passed in,
                            // so it comes from the same "eventId" key that initView used.
                            arguments?.getInt("eventId")?.let { loadEventDetails(it) }
                        }, 100)
                    }
                }
            }
            if (result is FetchResultFailure) {
                Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable(), 1000)
            }
            if (result is FetchResultEmpty) {
                Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRetryRunnable(), 1000)
            }
        }
    }

    /**
     * This follows publishSpotStamp step for step but calls the event-level endpoint, chosen when
     * reward_trigger is not 2.
     */
    private fun publishEventStamp(spotId: Int, qr : String,keyword: String, lat: Double?, lng: Double?){
        CoroutineScope(Dispatchers.Main).launch {
            val result = EventRepository.publishEventStamp(spotId, qr, keyword, lat, lng)
            if (result is ApiResult.FetchResultSuccess) {
                publishStampedData.postValue(result.body?.data)
                result.body?.data?.let { data ->
                    if (data.is_completed == 1) {
                        showCompletedAlert(stampMessage)
                    } else if (data.is_got == 1) {
                        showAlreadyGotAlert(stampMessage)
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed({
                            arguments?.getInt("eventId")?.let { loadEventDetails(it) }
                        }, 100)
                    }
                }
            }
            if (result is FetchResultFailure) {
                Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable(), 1000)
            }
            if (result is FetchResultEmpty) {
                Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRetryRunnable(), 1000)
            }
        }
    }

    /**
     * Passes the current completeMessage, last written by initView or updateEventDetailsPart. The
     * message argument is the STAMP_MESSAGE text.
     */
    private fun showCompletedAlert(message: String) {
        CommonMethod.showComplateAlert(
            rootActivity = getRootActivity(),
            completeMessage = completeMessage,
            title = getString(R.string.dialog_title_alert_common),
            message = message,
            button = getString(R.string.dialog_button_ok),
            isOpenMove = isOpenMoveFlag
        )
    }

    private fun showAlreadyGotAlert(message: String) {
        CommonMethod.showAlert(
            rootActivity = getRootActivity(),
            title = getString(R.string.dialog_title_alert_common),
            message = message,
            positiveButtonText = getString(R.string.dialog_button_ok)
        )
    }

    /**
     * It is posted 1000 ms later through the main Looper. The isAdded check skips the dialog if
     * the fragment has been removed by then, since getString needs an attached fragment.
     */
    private inner class ErrorDialogRunnable : Runnable {
        override fun run() {
            if (!isAdded) return
            CommonMethod.showCenteredAlert(
                getRootActivity(),
                getString(R.string.dialog_error_title),
                getString(R.string.dialog_error_mes),
                getString(R.string.dialog_button_ok)
            )
        }
    }

    /**
     * It is posted for empty results and shows the same error title, text and button as
     * ErrorDialogRunnable, with the same isAdded guard.
     */
    private inner class ErrorDialogRetryRunnable : Runnable {
        override fun run() {
            if (!isAdded) return
            CommonMethod.showCenteredAlert(
                getRootActivity(),
                getString(R.string.dialog_error_title),
                getString(R.string.dialog_error_mes),
                getString(R.string.dialog_button_ok)
            )
        }
    }
}
