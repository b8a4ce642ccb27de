/*
 * Shows the overview of one stamp rally event. It reads an event id from the fragment arguments,
 * fetches that event's details in a coroutine, and hands them to the main thread through a
 * LiveData. The observer set up in bindDetailsView fills in the images, dates, hours, completion
 * badge, description, notes and reward section from those details. loadContent must call
 * readArguments before fetchEventDetails, because the request uses eventId. The same LiveData
 * value also backs the click handlers, which open a full-screen reward dialog or send a fragment
 * result that asks for a tab change.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.MutableLiveData
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import app.fragment.BaseBindingFragment
import app.binding.DetailsDialogStampRallyBinding
import app.binding.OverviewStampRallyBinding
import app.dialog.DialogHolder
import app.dialog.Overlay
import java.text.SimpleDateFormat
import java.util.Calendar
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.ApiResponse
import jp.gartador.rakuen.data.model.EventDetails
import jp.gartador.rakuen.data.model.EventDetailsResponse
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.network.accessor.PalletImageLoader
import kotlinx.coroutines.launch
import listener.SingleClickListener
import repository.EventRepository
import app.storage.DateFormatHelper
import app.storage.DensityUtil
import app.storage.setOnDebouncedClick

class StampRallyOverviewFragment : BaseBindingFragment<OverviewStampRallyBinding>() {
    /**
     * Stays 0 when no "EVENT_ID" argument is given; it is public and is also overwritten by the
     * duration-row click handler.
     */
    var eventId = 0
    /**
     * Set from the "POSITION" argument, otherwise left at 0.
     */
    private var position : Int = 0

    /**
     * Holds the reward dialog: showRewardDialog attaches and shows it, and its close image hides
     * it.
     */
    private val dialogHelper: Overlay = DialogHolder()
    /**
     * Nullable because a successful fetch can still carry no details; the observer ignores a null
     * value.
     */
    private val eventDetailsData = MutableLiveData<EventDetails?>()
    override fun createBinding(): (LayoutInflater, ViewGroup?, Boolean) -> OverviewStampRallyBinding {
        return OverviewStampRallyBinding::inflate
    }

    /**
     * The fetch starts before the observer is registered, but LiveData delivers its latest value
     * once the observer becomes active, so a quick response is not lost.
     */
    override fun loadContent() {
        readArguments()
        fetchEventDetails()
        bindDetailsView()
    }

    /**
     * A key that is absent leaves the field at its current value rather than resetting it.
     */
    private fun readArguments() {
        arguments?.let { args ->
            if (args.containsKey("POSITION")) {
                position = args.getInt("POSITION")
            }
            if (args.containsKey("EVENT_ID")) {
                this.eventId = args.getInt("EVENT_ID")
            }
        }
    }
    private fun fetchEventDetails() {
        AppDispatchers.scope().launch {
            val result = EventRepository.fetchEventDetails(eventId)
            when (result) {
                is ApiResult.FetchResultSuccess<*> -> {
                    // Each cast accepts null, so a missing response, body or eventDetails posts
                    // null instead of a value.
                    val apiResponse = result.data as ApiResponse<*, *>?
                    val responseBody = apiResponse?.data as EventDetailsResponse?
                    val data = responseBody?.eventDetails
                    // postValue is used because this coroutine may not run on the main thread; the
                    // observer then receives the value on the main thread.
                    eventDetailsData.postValue(data)
                }

                is FetchResultFailure -> {
                    // The alert waits one second and is skipped if the fragment is no longer added
                    // by then, so it never needs a detached fragment's activity.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (isAdded) CommonMethod.showCenteredAlert(rootActivity,getString(R.string.dialog_error_title),getString(R.string.dialog_error_mes),getString(R.string.dialog_button_ok))
                    }, 1000L)
                }

                is FetchResultEmpty -> {
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (isAdded) CommonMethod.showCenteredAlert(rootActivity, getString(R.string.dialog_error_title),getString(R.string.dialog_error_mes),getString(R.string.dialog_button_ok))
                    }, 1000L)
                }

                else -> {}
            }
        }
    }

    /**
     * The image id is passed as both loader arguments; when reward_detail or its id is null,
     * toString yields the text "null". The dialog opens from the callback even when the bitmap is
     * null.
     */
    private fun loadRewardImage(details: EventDetails) {
        PalletImageLoader(requireActivity()).apply {
            setCallback { bitmap, _ -> showRewardDialog(details, bitmap) }
        }.loadImage(activity, details.reward_detail?.reward_image_id.toString(), details.reward_detail?.reward_image_id.toString())
    }

    private fun showRewardDialog(details: EventDetails, bitmap: Bitmap?) {
        // The dialog is full screen and not cancelable, so only the close image dismisses it; with
        // a null bitmap the image view keeps its layout visibility.
        dialogHelper.attach(
            requireContext(),
            R.style.AlertDialog_AppCompat_FULLSCREEN,
            { inflater: LayoutInflater -> DetailsDialogStampRallyBinding.inflate(inflater) },
            { db: DetailsDialogStampRallyBinding ->
                bitmap?.let { bmp ->
                    db.detailsImage.visibility = View.VISIBLE
                    db.detailsImage.setImageBitmap(bmp)
                    // Tall images cap the card at 80% of the screen height, centered: on a 2000 px
                    // tall screen the card becomes 1600 px.
                    if (bmp.height > 750){
                        val params = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            (resources.displayMetrics.heightPixels * 0.8).toInt()
                        ).also { it.gravity = Gravity.CENTER }
                        db.pointPopupCard.layoutParams = params
                    }
                }
                db.titleText.text = details.reward_detail?.reward_title
                db.descriptionText.apply {
                    // Null or empty descriptions are set as they are; only a non-empty one goes
                    // through formatText, which is why the !! below cannot fail.
                    if (details.reward_detail?.reward_description.isNullOrEmpty()) {
                        text = details.reward_detail?.reward_description
                    }else {
                        text = DateFormatHelper.formatText(details.reward_detail?.reward_description!!)
                    }
                }
                db.closePointPopupImage.setOnClickListener { dialogHelper.hide() }
            },
            { dialog -> dialog.setCancelable(false) }
        )
        dialogHelper.show()
    }

    private fun bindDetailsView() {
        // Tied to the fragment's lifecycle; null details leave the view untouched.
        eventDetailsData.observe(this) { details ->
            details?.let { data ->
                PalletImageLoader(requireActivity()).apply {
                    setCallback { bitmap, _ ->
                        if (bitmap != null) {
                            binding.ivOverviewStampRally.setImageBitmap(bitmap)
                        }
                    }
                }.loadImage(activity, "" + data.image_id,"" + data.image_id)

                // Event dates arrive with a time part and are shown as date only, with slashes and
                // no zero padding.
                val inputDateFormat = SimpleDateFormat("yyyy-M-d HH:mm:ss")
                val outputDateFormat = SimpleDateFormat("yyyy/M/d")

                val startDate = inputDateFormat.parse(data.event_start_date)
                val endDate = inputDateFormat.parse(data.event_end_date)

                val formattedStartDate = outputDateFormat.format(startDate)
                val formattedEndDate = outputDateFormat.format(endDate)

                // Hours drop their seconds, so "9:30:00" is shown as "9:30".
                val inputTimeFormat = SimpleDateFormat("H:mm:ss")
                val outputTimeFormat = SimpleDateFormat("H:mm")

                val openTime = inputTimeFormat.parse(data.open_time)
                val closeTime = inputTimeFormat.parse(data.close_time)
                val calendar = Calendar.getInstance()
                val currentDate = calendar.time
                // Now is formatted and parsed back so it has whole-second precision like the event
                // end date before the two are compared.
                val formattedDate = inputDateFormat.format(currentDate)
                val convertDate = inputDateFormat.parse(formattedDate)
                // The event has already ended
                if (endDate.compareTo(convertDate) < 0){
                    binding.tvEventPeriodStampRally.setVisibility(View.VISIBLE)
                }
                // Formatted after the ended check; the open and close times are not part of that
                // check.
                val formattedOpenTime = outputTimeFormat.format(openTime)
                val formattedCloseTime = outputTimeFormat.format(closeTime)
                binding.titleOverviewStampRally.text = data.title
                binding.durationOverviewStampRally.text = "\u958b\u50ac\u671f\u9593 : " +
                        formattedStartDate + " - " +
                        formattedEndDate
                binding.tvDurationOverviewStampRallyValue.text = "\u55b6\u696d\u6642\u9593 : " +
                        formattedOpenTime + " - " + formattedCloseTime

                // Shows the completed badge when every spot has is_got set; with no spots both
                // counts are 0, so the badge also shows.
                if (data.spots.filter { it.is_got }.size.toString() == data.spots.size.toString()) {
                    binding.ivCompleted.visibility = View.VISIBLE
                }

                // A null or empty description keeps the layout's default text.
                if (!(data.description.isNullOrEmpty())) {
                    binding.descriptionOverviewStampRally.text = DateFormatHelper.formatText(data.description)
                }

                // Without notes, the caution title, its text and the divider are all hidden
                // together.
                if (data.notes.isNullOrEmpty()) {
                    binding.titleCautionOverviewStampRally.visibility = View.GONE
                    binding.cautionOverviewStampRally.visibility = View.GONE
                    binding.dividerBenefitOverviewStampRally.visibility = View.GONE
                } else {
                    binding.cautionOverviewStampRally.text = DateFormatHelper.formatText(data.notes)
                }

                // When a reward image loads, it is shown and the benefit text gets 10 dp of left
                // padding to sit beside it.
                PalletImageLoader(requireActivity()).apply {
                    setCallback { bitmap, _ ->
                        if (bitmap != null) {
                            binding.ivOverviewStampRallyBenefit.visibility = View.VISIBLE
                            binding.ivOverviewStampRallyBenefit.setImageBitmap(bitmap)
                            binding.benefitOverviewStampRally.setPadding(DensityUtil.dpToPxCeil(10f), 0, 0, 0)
                        }
                    }
                }.loadImage(activity, data.reward_detail?.reward_image_id.toString(), data.reward_detail?.reward_image_id.toString())

                // Hide the benefit section when there is neither a reward image nor a reward title
                if (data.reward_detail?.reward_image_id == null){
                    if (data.reward_detail?.reward_title.isNullOrEmpty()) {
                        binding.titleBenefitOverviewStampRally.visibility = View.GONE
                        binding.dividerOverviewStampRally.visibility = View.GONE
                        binding.clBenefitOverviewStampRally.visibility = View.GONE
                    }
                }
                // The benefit title is formatted only when it is present, so the !! cannot fail
                // here.
                if (!(data.reward_detail?.reward_title.isNullOrEmpty())) {
                    binding.benefitOverviewStampRally.text = DateFormatHelper.formatText(data.reward_detail?.reward_title!!)
                }


            }
        }

        // Runs once at load, outside the observer, so the styling does not depend on the details
        // having arrived.
        binding.tvDurationOverviewStampRally.apply {
            background = resources.getDrawable(R.drawable.button_comfirm_input)
            TextFieldStyles.applyDeleteTextStyle(rootActivity, this)
        }

        // Takes the id from the latest details, or 0 if none have arrived yet, then sends the
        // result keyed "move_overview_tab" with value 1 to the parent's listener.
        binding.tvDurationOverviewStampRally.setOnDebouncedClick(activity) {
            val clickedEvent = eventDetailsData.value
            eventId = clickedEvent?.id ?: 0
            setFragmentResult("move_overview_tab", bundleOf("move_overview_tab" to 1))
        }

        binding.clBenefitOverviewStampRally.apply {
            setOnClickListener(object : SingleClickListener() {
                override fun onSingleClick(view: View?) {
                    // Does nothing if tapped before any details have been posted, because the value
                    // is still null then.
                    eventDetailsData.value?.let { loadRewardImage(it) }
                }
            })
        }
    }

    /**
     * The header is reset on every resume, not only the first, so returning to this screen
     * restores its icons.
     */
    override fun onResume() {
        super.onResume()
        resetTabs()

    }

    private fun resetTabs() {
        // Clears the activity's pending flag, sets the home fragment's left and right icon states
        // and listeners, and hides the content fragment when one exists.
        rootActivity.clearPendingFlag()

        rootActivity.homeFragment?.let { home ->
            home.setLeftIconState(1)
            home.setLeftClickListener(1)
            home.setRightIconState(4)
            home.setRightClickListener(4)
        }
        if(rootActivity.contentFragment != null) rootActivity.setContentFragmentVisible(false)

    }
}
