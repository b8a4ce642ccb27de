/*
 * Shows one spot of a stamp rally with its images, reward, optional details list and a single map
 * marker, and lets the user claim that spot's stamp. The fragment reads its arguments, starts the
 * MapView and loads event details into eventDetailsData, where two observers bind the views and
 * redraw the marker. The spot is always found by sorting the event's spots by sort_order and
 * taking index spotPosition. Pressing the action button inside the opening hours leads to QR
 * navigation, a keyword dialog or a direct publish through PublishStampedCoroutine or
 * PublishCompletedCoroutine. Those classes report back through rewardImageData, isOpen and
 * follow-up loads, or show an alert one second after a failed or empty result.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import app.binding.ErrorStampRallyBinding as FragmentErrorStampRallyBinding
import app.binding.ItemListSpotDetailsBinding
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.Spot
import jp.gartador.rakuen.data.model.StampRallySpotDetail
import kotlinx.coroutines.launch
import repository.EventRepository
import jp.gartador.rakuen.data.model.PublishStampedResponse
import kotlin.jvm.internal.Ref
import app.fragment.BindingViewHolder
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.MutableLiveData
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.LocationTracker
import jp.gartador.rakuen.data.model.EventDetailsResponse
import jp.gartador.rakuen.fragment.ui.components.TextFieldStyles
import jp.gartador.rakuen.network.accessor.PalletImageLoader
import app.fragment.BaseBindingFragment
import app.binding.ErrorStampRallyBinding as CloseErrorDialogBinding
import app.binding.ItemListSpotDetailsBinding as ItemStampRallySpotDetailBinding
import app.binding.KeywordValidateQrBinding
import app.binding.DetailsDialogStampRallyBinding as RewardDialogBinding
import app.binding.AnimationStampRallyBinding as RouteDialogBinding
import app.binding.UsedDialogStampRallyBinding as StampImageDialogBinding
import app.binding.UsedStampRallyBinding
import app.dialog.DialogHolder
import app.storage.DateFormatHelper
import app.storage.DensityUtil
import app.storage.setOnDebouncedClick

/**
 * Function object that inflates the error layout binding, so it can be passed anywhere a
 * (LayoutInflater) -> binding factory is expected.
 */
object ErrorBindingFactory : (LayoutInflater) -> FragmentErrorStampRallyBinding {
    override fun invoke(inflater: LayoutInflater): FragmentErrorStampRallyBinding {
        return FragmentErrorStampRallyBinding.inflate(inflater)
    }
}

/**
 * Sends one stamp-publish request for a spot and turns the result into the fragment's next step: a
 * reward load, an isOpen signal or a delayed error alert.
 */
class PublishStampedCoroutine(
    private val spotId: Int,
    private val qr: String?,
    private val keyword: String?,
    private val lat: Double?,
    private val lng: Double?,
    private val fragment: UsedStampRallyFragment
) {
    suspend fun invokeWith() {
        // The nullable QR, keyword and coordinates go to the repository unchanged; which of them
        // are filled depends on the caller.
        val res = EventRepository.publishStamp(spotId, qr, keyword, lat, lng)
        val repositoryFetchResult = res
        // rewardImageData is posted before the branch, so observers get the response even when it
        // is null and nothing else follows.
        if (repositoryFetchResult is ApiResult.FetchResultSuccess) {
            fragment.rewardImageData.postValue(repositoryFetchResult.data?.data)
            val data = repositoryFetchResult.data?.data
            if (data != null) {
                val eid = data.is_got
                // is_got == 1 loads the event again through FetchEventCoroutine, which ends in the
                // stamp image dialog. Any other value, including null, posts isOpen true, and the
                // observer in observeDetailsAndMap turns that into loadStampSpotAsync.
                if (eid != null && eid == 1) {
                    fragment.loadRewardSpotAsync(fragment.eventId)
                } else {
                    fragment.isOpen.postValue(true)
                }
            }
        }

        if (repositoryFetchResult is FetchResultFailure) {
            // The alert is posted to the main looper with a 1000 ms delay, so it may run after the
            // fragment has left the screen; the runnable checks for that.
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable(fragment), 1000)
        }

        if (repositoryFetchResult is FetchResultEmpty) {
            // An empty result shows the same error alert as a failure, through its own runnable
            // class.
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable2(fragment), 1000)
        }
    }

    /**
     * Runs on the main thread after the delay. Fragment.getString needs an attached fragment, so
     * the isAdded check returns early instead of throwing after the user has navigated away.
     */
    class ErrorDialogRunnable(private val fragment: UsedStampRallyFragment) : Runnable {
        override fun run() {
            if (!fragment.isAdded) return
            CommonMethod.showCenteredAlert(
                fragment.rootActivity,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_mes),
                fragment.getString(R.string.dialog_button_ok)
            )
        }
    }
    /**
     * Same alert and the same attachment check as ErrorDialogRunnable; used for the empty-result
     * case.
     */
    class ErrorDialogRunnable2(private val fragment: UsedStampRallyFragment) : Runnable {
        override fun run() {
            if (!fragment.isAdded) return
            CommonMethod.showCenteredAlert(
                fragment.rootActivity,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_mes),
                fragment.getString(R.string.dialog_button_ok)
            )
        }
    }
}

/**
 * Publishes a stamp like PublishStampedCoroutine but checks whether the whole rally is completed
 * before it checks the single stamp.
 */
class PublishCompletedCoroutine(
    private val spotId: Int,
    private val qr: String?,
    private val keyword: String?,
    private val lat: Double?,
    private val lng: Double?,
    private val fragment: UsedStampRallyFragment
) {
    suspend fun invokeWith() {
        val res = EventRepository.publishStamp(spotId, qr, keyword, lat, lng)
        val repositoryFetchResult = res
        if (repositoryFetchResult is ApiResult.FetchResultSuccess) {
            fragment.rewardImageData.postValue(repositoryFetchResult.data?.data)

            val data = repositoryFetchResult.data?.data
            if (data != null) {
                val eventIdNew = data.is_completed
            // Completion wins over is_got. For example, is_completed 1 and is_got 1 gives only
            // loadStampSpotAsync; is_completed 0 and is_got 1 gives loadRewardSpotAsync; both 0 or
            // null post isOpen true, which also leads to loadStampSpotAsync through the observer.
            if (eventIdNew != null && eventIdNew == 1) {
                fragment.loadStampSpotAsync(fragment.eventId)
            } else {
                val eid = data.is_got
                if (eid != null && eid == 1){
                    fragment.loadRewardSpotAsync(fragment.eventId)
                } else {
                    fragment.isOpen.postValue(true)
                }
            }}
        }

        if (repositoryFetchResult is FetchResultFailure) {
            // The failure alert is delayed 1000 ms on the main looper, as in
            // PublishStampedCoroutine.
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable(fragment), 1000)
        }

        if (repositoryFetchResult is FetchResultEmpty) {
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable2(fragment), 1000)
        }
    }

    class ErrorDialogRunnable(private val fragment: UsedStampRallyFragment) : Runnable {
        override fun run() {
            if (!fragment.isAdded) return
            CommonMethod.showCenteredAlert(
                fragment.rootActivity,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_mes),
                fragment.getString(R.string.dialog_button_ok)
            )
        }
    }
    class ErrorDialogRunnable2(private val fragment: UsedStampRallyFragment) : Runnable {
        override fun run() {
            if (!fragment.isAdded) return
            CommonMethod.showCenteredAlert(
                fragment.rootActivity,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_mes),
                fragment.getString(R.string.dialog_button_ok)
            )
        }
    }
}

/**
 * Fetches event details for the reward path and hands the result to showStampImageRequest, which
 * loads two images and then opens the stamp dialog.
 */
class FetchEventCoroutine(
    private val eventId: Int,
    private val fragment: UsedStampRallyFragment
) {
    suspend fun invokeWith() {
        val res = EventRepository.fetchEventDetails(eventId)
        val repositoryFetchResult = res
        if (repositoryFetchResult is ApiResult.FetchResultSuccess) {
            // The dialog chain uses requireActivity and view-bound dialogs, so it is launched on
            // the main scope; a null payload is dropped inside showStampImageRequest.
            AppDispatchers.mainScope().launch {
                fragment.showStampImageRequest(repositoryFetchResult.data?.data)
            }
        }

        if (repositoryFetchResult is FetchResultFailure) {
            // A failed fetch shows the generic error alert one second later, only if the fragment
            // is still added.
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable(fragment), 1000)
        }

        if (repositoryFetchResult is FetchResultEmpty) {
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable2(fragment), 1000)
        }
    }

    /**
     * Delayed error alert; the isAdded guard keeps getString from running on a detached fragment.
     */
    class ErrorDialogRunnable(private val fragment: UsedStampRallyFragment) : Runnable {
        override fun run() {
            if (!fragment.isAdded) return
            CommonMethod.showCenteredAlert(
                fragment.rootActivity,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_mes),
                fragment.getString(R.string.dialog_button_ok)
            )
        }
    }
    /**
     * Empty-result counterpart of ErrorDialogRunnable with the same texts.
     */
    class ErrorDialogRunnable2(private val fragment: UsedStampRallyFragment) : Runnable {
        override fun run() {
            if (!fragment.isAdded) return
            CommonMethod.showCenteredAlert(
                fragment.rootActivity,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_mes),
                fragment.getString(R.string.dialog_button_ok)
            )
        }
    }
}

/**
 * Fills the error dialog for a spot, showing the reason text that matches the spot's publish
 * types.
 */
class SpotErrorBinder(
    private val spot: Spot?,
    private val fragment: UsedStampRallyFragment
) {
    fun bindViews(binding: FragmentErrorStampRallyBinding) {
        binding.closePointPopupImage.setOnClickListener { fragment.onCloseClick(it) }
        when {
            // Both GPS and keyword show both texts, GPS alone shows the location text, and every
            // other case, including a null spot, shows the keyword text. Views are only switched
            // to VISIBLE here, so any text not named keeps the visibility it was inflated with.
            spot?.is_stamp_published_type_gps == 1 && spot?.is_stamp_published_type_keyword == 1 -> {
                binding.errorLocationText.visibility = View.VISIBLE
                binding.errorKeywordText.visibility = View.VISIBLE
            }
            spot?.is_stamp_published_type_gps == 1 -> binding.errorLocationText.visibility = View.VISIBLE
            else -> binding.errorKeywordText.visibility = View.VISIBLE
        }
        // The debounced close text and the close image both hide closedDialog and post isOpen
        // false; the isOpen observer acts only on true.
        binding.closeErrorText.setOnDebouncedClick(fragment.activity) { CloseErrorAction(fragment).dismissDialog() }
    }

    /**
     * Extension on the fragment, so closedDialog and isOpen resolve against the receiver passed in
     * bindViews.
     */
    private fun UsedStampRallyFragment.onCloseClick(view: View) {
        closedDialog.hide()
        isOpen.postValue(false)
    }

    /**
     * Wraps the same hide-and-reset step for the debounced click handler.
     */
    class CloseErrorAction(private val fragment: UsedStampRallyFragment) {
        fun dismissDialog() {
            fragment.closedDialog.hide()
            fragment.isOpen.postValue(false)
        }
    }
}

/**
 * Makes a dialog non-cancelable, so back presses and outside touches do not dismiss it; only its
 * own buttons close it.
 */
object DisableCancelOnShow {
    fun disableCancel(dialog: Dialog) {
        dialog.setCancelable(false)
    }
}

/**
 * List adapter for a spot's detail rows; the layout factory is injected, and the diff callback
 * decides how list updates animate.
 */
class SpotRecyclerAdapter(
    diffCallback: DiffUtil.ItemCallback<StampRallySpotDetail>,
    private val factory: (LayoutInflater, ViewGroup?, Boolean) -> ItemListSpotDetailsBinding
) : ListAdapter<StampRallySpotDetail, BindingViewHolder<ItemListSpotDetailsBinding>>(diffCallback) {
    /**
     * BindingViewHolder inflates the row through the injected factory against the parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder<ItemListSpotDetailsBinding> =
        BindingViewHolder(parent, factory)

    override fun onBindViewHolder(holder: BindingViewHolder<ItemListSpotDetailsBinding>, position: Int) {
        // Reads the row from currentList, the list last given to submitList, and copies its title
        // and description into the row.
        val spot = currentList[position]
        getItemCount()
        (holder.binding as ItemListSpotDetailsBinding).titleSpotDetailsText.text =spot.title
        (holder.binding as ItemListSpotDetailsBinding).decryptionSpotDetailsText.text = spot.description
    }
}


/**
 * Screen for a single stamp-rally spot. Implements OnMapReadyCallback so the MapView can hand over
 * its GoogleMap before markers are drawn.
 */
class UsedStampRallyFragment : BaseBindingFragment<UsedStampRallyBinding>(), OnMapReadyCallback {
    var stampCount = 0
    var markerCount = 0
    private lateinit var mGoogleMap: GoogleMap
    /**
     * Index into the spots sorted by sort_order. Every lookup in this class uses it, so it must
     * stay within the spot count.
     */
    var spotPosition: Int = 0
    /**
     * Set only from arguments in readArguments; the publish coroutines read it back when they
     * start follow-up loads.
     */
    var eventId: Int = 0
        private set
    /**
     * Read from the QR argument key.
     */
    private var isQr: Boolean = false
    private var locationHelper: LocationTracker? = null
    private var lastLocation: Location? = null
    /**
     * Coordinates of the current spot, written by the eventDetails observer; 0.0 when the spot has
     * none.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * Device coordinates from updateLocation; they stay 0.0 until a location is obtained and are
     * sent with stamp requests.
     */
    var userLatitude: Double = 0.0
    var userLongitude: Double = 0.0
    /**
     * Event details shared by bindSpotDetails and observeEventDetails; both observers ignore null
     * values.
     */
    val eventDetailsData = MutableLiveData<EventDetailsResponse?>()
    /**
     * Receives the publish response from both publish coroutines through postValue, so it may be
     * set from any thread.
     */
    val rewardImageData = MutableLiveData<PublishStampedResponse?>()
    /**
     * Cleared and refilled with one item on every redraw, so it holds at most the current spot's
     * marker.
     */
    private var markers: MutableList<MarkerItem> = ArrayList()
    var spotId = ""
    /**
     * Saved state handed to MapView.onCreate; starts as an empty Bundle.
     */
    private var mapState: Bundle = Bundle()

    /**
     * Each holder is reused: attach builds the dialog's content, then show displays it.
     * closedDialog is shared by the error dialog and the closed-hours dialog.
     */
    val keywordDialog: DialogHolder = DialogHolder()
    val rewardDialog: DialogHolder = DialogHolder()
    val stampImageDialog: DialogHolder = DialogHolder()
    val routeDialog: DialogHolder = DialogHolder()
    val closedDialog: DialogHolder = DialogHolder()

    var spotName = ""
    /**
     * Posting true here triggers loadStampSpotAsync through the observer in observeDetailsAndMap;
     * false is ignored.
     */
    val isOpen = MutableLiveData(false)

    /**
     * Both callbacks compare with equality, so an item whose content changed counts as a different
     * item and is replaced rather than updated in place.
     */
    private val adapter: ListAdapter<StampRallySpotDetail, *> =
        SpotRecyclerAdapter(
            object : DiffUtil.ItemCallback<StampRallySpotDetail>() {
                override fun areItemsTheSame(oldItem: StampRallySpotDetail, newItem: StampRallySpotDetail): Boolean =
                    oldItem == newItem

                override fun areContentsTheSame(oldItem: StampRallySpotDetail, newItem: StampRallySpotDetail): Boolean =
                    oldItem == newItem
            },
            itemBindingInflater()
        )

    /**
     * Supplies the layout inflater the base class uses to create the root binding.
     */
    override fun createBinding(): (
        LayoutInflater,
        ViewGroup?,
        Boolean
    ) -> UsedStampRallyBinding = UsedStampRallyBinding::inflate

    /**
     * Arguments must be read first, because eventId and spotPosition are used by the observers and
     * the load that follow.
     */
    override fun loadContent() {
        readArguments()
        observeDetailsAndMap()
        loadEventDetails(eventId)

        // Passes a result posted by a child fragment up to this fragment's own parent under the
        // same key, keeping the int value.
        childFragmentManager.setFragmentResultListener("move_stamp_used_spot", this, { requestKey, bundle ->
            val result = bundle.getInt("move_stamp_used_spot")
            setFragmentResult("move_stamp_used_spot", bundleOf("move_stamp_used_spot" to result))
        })
    }

    /**
     * MapView needs its lifecycle calls forwarded by hand; onCreate and onResume run before
     * getMapAsync so the map can initialise and call onMapReady.
     */
    private fun observeDetailsAndMap() {
        val binding = this.binding
        binding.mapViewUsedStampRally.onCreate(mapState)
        binding.mapViewUsedStampRally.onResume()
        binding.mapViewUsedStampRally.getMapAsync(this)
        bindSpotDetails()
        observeEventDetails()

        // Each true value reloads the spots, whether it comes from a publish coroutine or
        // elsewhere.
        isOpen.observe(viewLifecycleOwner) { open ->
            if (open) {
                loadStampSpotAsync(eventId)
            }
        }
    }

    /**
     * Until this runs, the marker observer returns early, so details are loaded again here to draw
     * the marker once the map exists.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        context?.applicationContext?.let { MapsInitializer.initialize(it) }
        mGoogleMap = googleMap
        loadEventDetails(eventId)
    }

    /**
     * removeObservers drops both eventDetailsData observers tied to the view lifecycle, then both
     * are registered again. A newly added active observer receives the latest value, so the views
     * rebind at once with the new spotPosition.
     */
    fun changeSpot(position: Int) {
        spotPosition = position
        loadEventDetails(eventId)
        eventDetailsData.removeObservers(viewLifecycleOwner)
        bindSpotDetails()
        observeEventDetails()
    }

    /**
     * Chooses how to claim the stamp. A QR spot wins over a keyword spot, and only spots with
     * neither publish directly.
     */
    fun onSpotSelected(data: EventDetailsResponse) {
        // Location is requested only when none is stored yet, so later claims reuse the first fix.
        if (lastLocation == null) {
            updateLocation()
        }

        val spot = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })[spotPosition]

        if (spot.is_stamp_published_type_qr == 1) {
            // The QR screen gets the spot context and user coordinates; the QR flag tells it
            // whether the spot also accepts a keyword.
            val bundle = Bundle().apply {
                putString("SPOT_ID", spotId)
                putInt("POSITION_SPOT", spotPosition)
                putInt("EVENT_ID", eventId)
                putDouble("LAT", userLatitude)
                putDouble("LNG", userLongitude)
                putBoolean("QR", spot.is_stamp_published_type_keyword == 1)
            }
            findNavController().navigate(R.id.moveUsedtoQr, bundle)
            return
        }

        if (spot.is_stamp_published_type_keyword == 1) {
            showKeywordDialog(data)
            return
        }

        // reward_trigger 2 uses PublishStampedCoroutine, which does not check is_completed; any
        // other value uses PublishCompletedCoroutine, which does.
        if (data.eventDetails.reward_trigger == 2) {
            launchQrStampAsync(spot.id, null, null, userLatitude, userLongitude)
        } else {
            launchKeywordStampAsync(spot.id, null, null, userLatitude, userLongitude)
        }
    }

    /**
     * Returns null and adds nothing when the icon or the position is missing; otherwise it adds a
     * draggable marker with the given title.
     */
    private fun addSpotMarker(position: LatLng?, icon: Bitmap?, title: String?): Marker? {
        val option = MarkerOptions()
        option.draggable(true)
        if (position != null) {
            option.position(position)
        }
        option.title(title)
        if (icon == null) {
            return null
        }
        option.icon(BitmapDescriptorFactory.fromBitmap(icon))
        if (position != null) {
            return mGoogleMap.addMarker(option.position(position))
        }
        return null
    }

    /**
     * Immutable pair of a marker position and the spot's image id, which is reused as the image
     * key and the marker title.
     */
    class MarkerItem {
        private var position: LatLng?
        private var resourceId: Int

        constructor(position: LatLng?, resourceId: Int) {
            this.position = position
            this.resourceId = resourceId
        }

        fun latLng(): LatLng? {
            return position
        }

        fun imageId(): Int {
            return resourceId
        }
    }

    /**
     * Shows the full-screen keyword dialog for the current spot. The spot is wrapped in a
     * Ref.ObjectRef and passed to SpotClickListener, which handles the OK button; both close
     * controls only hide the dialog.
     */
    fun showKeywordDialog(data: EventDetailsResponse?) {
        if (data == null) return
        val spot = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })[spotPosition]
        // AlertDialog keyword_validate_qr を表示
        keywordDialog.attach(
            requireContext(),
            R.style.AlertDialog_AppCompat_FULLSCREEN,
            KeywordValidateQrBinding::inflate,
            { dialogBinding: KeywordValidateQrBinding ->
                dialogBinding.closePointPopupImage.setOnClickListener {
                    keywordDialog.hide()
                }
                dialogBinding.cancelText.setOnClickListener {
                    keywordDialog.hide()
                }
                TextFieldStyles.applySuccessKeywordStyle(rootActivity, dialogBinding.okText)
                dialogBinding.okText.setOnClickListener(
                    SpotClickListener(this, data, Ref.ObjectRef<Any?>().apply { element = spot }, dialogBinding)
                )
            },
            NonCancelableDialogSetter
        )
        keywordDialog.show()
    }

    fun showRouteDialog(data: EventDetailsResponse?) {
        // Pops back to stampRallyFragment, keeping that destination, and hides the keyword and
        // stamp dialogs before the null check, so they close even when data is null.
        findNavController().popBackStack(R.id.stampRallyFragment, false)
        keywordDialog.hide()
        stampImageDialog.hide()
        if (data == null) return
        val spot = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })[spotPosition]
        routeDialog.attach(
            requireContext(),
            R.style.AlertDialog_AppCompat_FULLSCREEN,
            RouteDialogBinding::inflate,
            DetailsDialogBinder(data, this, Ref.ObjectRef<Any?>().apply { element = spot }),
            NonCancelableDialogSetterB
        )
        routeDialog.show()
    }

    /**
     * Loads the reward image first; the dialog opens only from the loader callback, with the
     * bitmap, which may be null.
     */
    fun showRewardDialog(data: EventDetailsResponse) {
        val spot = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })[spotPosition]

        val imageLoader = PalletImageLoader(requireActivity())
        imageLoader.setCallback { bitmap, userKey ->
            showRewardImageDialog(spot, bitmap, userKey)
        }
        // The reward image id, as text, serves both as the image id and as the key returned to the
        // callback.
        imageLoader.loadImage(activity, spot.reward_image_id.toString(), spot.reward_image_id.toString())
    }

    private fun showRewardImageDialog(spot: Spot, bitmap: Bitmap?, userKey: String?) {
        rewardDialog.attach(
            requireContext(),
            R.style.AlertDialog_AppCompat_FULLSCREEN,
            RewardDialogBinding::inflate,
            RewardDialogBinder(bitmap, Ref.ObjectRef<Spot>().apply { element = spot }, this),
            NonCancelableDialogSetterC
        )
        rewardDialog.show()
    }

    /**
     * Starts a two-step load: the spot image first, then in loadStampImage the stamp image, and
     * only after both callbacks does the stamp dialog open.
     */
    fun showStampImageRequest(data: EventDetailsResponse?) {
        if (data == null) return
        val spot = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })[spotPosition]
        val imageLoader = PalletImageLoader(requireActivity())
        imageLoader.setCallback { bitmap, userKey ->
            loadStampImage(spot, bitmap, userKey)
        }
        imageLoader.loadImage(activity, spot.image_id.toString(), spot.image_id.toString())
    }

    private fun loadStampImage(spot: Spot, bitmap: Bitmap?, userKey: String?) {
        val imageLoader = PalletImageLoader(requireActivity())
        imageLoader.setCallback { stampBitmap, stampKey ->
            showStampImageDialog(bitmap, spot, stampBitmap, stampKey)
        }
        imageLoader.loadImage(activity, spot.stamp_image_id.toString(), spot.stamp_image_id.toString())
    }

    /**
     * intostampImage holds the spot image from the first load; bitmap holds the stamp image from
     * the second.
     */
    private fun showStampImageDialog(intostampImage: Bitmap?, spot: Spot, bitmap: Bitmap?, userKey: String?) {
        stampImageDialog.attach(
            requireContext(),
            R.style.AlertDialog_AppCompat_FULLSCREEN,
            StampImageDialogBinding::inflate,
            StampedDialogBinder(intostampImage, bitmap, this, Ref.ObjectRef<Spot>().apply { element = spot }),
            DialogCancelOffA
        )
        stampImageDialog.show()
    }

    /**
     * Uses safe calls, so spot may be null, in which case SpotErrorBinder shows the keyword
     * reason. The keyword dialog is hidden first so the error dialog is not stacked on it.
     */
    fun showErrorDialog(data: EventDetailsResponse?) {
        if (data == null) return
        val spot = data.eventDetails?.spots?.sortedWith(compareBy { it.sort_order })?.get(spotPosition)
        keywordDialog.hide()
        closedDialog.attach(
            requireContext(),
            R.style.AlertDialog_AppCompat_FULLSCREEN,
            CloseErrorDialogBinding::inflate,
            SpotErrorBinder(spot, this)::bindViews,
            DialogCancelOffB
        )
        closedDialog.show()
    }

    /**
     * Reuses closedDialog and the error layout, replacing its texts with the outside-hours
     * message. Unlike SpotErrorBinder, closing here does not post isOpen.
     */
    fun showClosedDialog() {
        closedDialog.attach(
            requireContext(),
            R.style.AlertDialog_AppCompat_FULLSCREEN,
            CloseErrorDialogBinding::inflate,
            { dialogBinding: CloseErrorDialogBinding ->
                dialogBinding.gotText.text = "営業時間外"
                dialogBinding.closePointPopupImage.setOnClickListener {
                    closedDialog.hide()
                }
                dialogBinding.errorKeywordText.visibility = View.VISIBLE
                dialogBinding.errorKeywordText.text = "営業時間外はご利用できません"
                dialogBinding.closeErrorText.setOnDebouncedClick(activity) {
                    closedDialog.hide()
                }
            },
            DialogCancelOffC
        )
        closedDialog.show()
    }

    /**
     * Redraws the single spot marker when details change. The camera moves before the image loads,
     * so it centres on the spot even if the marker appears later.
     */
    private fun observeEventDetails() {
        eventDetailsData.observe(viewLifecycleOwner) { data ->
            if (data == null) return@observe
            if (!::mGoogleMap.isInitialized) return@observe
            markers.clear()
            // mGoogleMap is lateinit. Until onMapReady sets it, the observer returns above and
            // onMapReady loads the details again.
            mGoogleMap.clear()

            // スポットマーカー再描画 現在マーカー1個だけ
            val spot = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })[spotPosition]
            // A missing coordinate becomes 0.0, so the camera and marker then target 0,0.
            this@UsedStampRallyFragment.latitude = spot.latitude ?: 0.0
            this@UsedStampRallyFragment.longitude = spot.longitude ?: 0.0

            // A null image_id becomes 0, and that number is used as the loader id, the loader key
            // and the marker title.
            val markerItem = MarkerItem(LatLng(latitude, longitude), spot.image_id ?: 0)

            markers.add(markerItem)
            val markerPosition: LatLng? = markerItem.latLng()
            val cameraPosition = markerPosition?.let {
                // Zoom 12 with bearing 0 frames the spot facing north.
                CameraPosition.builder().target(it).zoom(12.0f).bearing(0.0f).build()
            }
            cameraPosition?.let { CameraUpdateFactory.newCameraPosition(it) }?.let { mGoogleMap.moveCamera(it) }
            val imageLoader = PalletImageLoader(requireActivity())
            imageLoader.setCallback { bitmap, userKey ->
                if (bitmap != null) {
                    // With a bitmap the marker uses the circular custom icon. If buildCustomMarker
                    // returns null, addSpotMarker adds nothing.
                    addSpotMarker(markerItem.latLng(), buildCustomMarker(bitmap), markerItem.imageId().toString())
                } else {
                    // 画像が取得できない場合は標準のマーカーを置く
                    val snippets = arrayOfNulls<String>(1)
                    mGoogleMap.addMarker(
                        MarkerOptions().position(LatLng(latitude, longitude)).snippet(snippets[0] ?: "")
                    )
                }
            }
            imageLoader.loadImage(activity, markerItem.imageId().toString(), markerItem.imageId().toString())
        }
    }

    /**
     * Binds every spot field to the screen each time eventDetailsData changes; the binding is
     * captured once, so this observer writes to the view that existed when it was registered.
     */
    private fun bindSpotDetails() {
        val binding = this.binding
        eventDetailsData.observe(viewLifecycleOwner) { data ->
            if (data == null) return@observe
            val spotImageLoader = PalletImageLoader(requireActivity())
            spotImageLoader.setCallback { bitmap, userKey ->
                if (bitmap != null) {
                    binding.ivUsedStampRally.setImageBitmap(bitmap)
                }
            }
            val spot = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })[spotPosition]

            spotImageLoader.loadImage(activity, spot.image_id.toString(), spot.image_id.toString())

            val rewardImageLoader = PalletImageLoader(requireActivity())
            rewardImageLoader.setCallback { bitmap, userKey ->
                if (bitmap != null) {
                    binding.ivUsedStampRallyDuration.setImageBitmap(bitmap)
                    // When the reward image exists, the benefit title gets 10 dp of left padding
                    // next to it; otherwise the image view is removed with GONE.
                    binding.tvBenefitTitleUsedStampRallyDuration.setPadding(DensityUtil.dpToPxCeil(10.0f), 0, 0, 0)
                } else {
                    binding.ivUsedStampRallyDuration.visibility = View.GONE
                }
            }
            rewardImageLoader.loadImage(activity, spot.reward_image_id.toString(), spot.reward_image_id.toString())

            binding.tvBenefitTitleUsedStampRallyDuration.text = spot.reward_title
            binding.tvUsedStampRallyTitle.text = spot.title

            // An empty reward title hides the whole benefit block, including the line above it.
            if (spot.reward_title.isNullOrEmpty()) {
                binding.tvTitleUsedStampRallyDuration.visibility = View.GONE
                binding.clUsedStampRallyLineTop.visibility = View.GONE
                binding.clBenefitOverviewStampRally.visibility = View.GONE
            }
            if (spot.reward_description.isNullOrEmpty()) {
                binding.clUsedStampRallyLineBottom.visibility = View.GONE
            }
            if (!spot.description.isNullOrEmpty()) {
                binding.tvDescriptionUsedStampRally.text = DateFormatHelper.formatText(spot.description)
            }

            binding.clBenefitOverviewStampRally.setOnDebouncedClick(activity) {
                showRewardDialog(data)
            }

            binding.clBenefitOverviewStampRally.setOnClickListener {
                showRewardDialog(data)
            }
            if (spot.is_map_displayed_on_app == 1) {
                binding.mapViewUsedStampRally.visibility = View.VISIBLE
            }
            // This runs after the reward-description check, so a spot with detail rows shows the
            // bottom line even when its reward description is empty.
            if (!spot.stamp_rally_spot_details.isNullOrEmpty()) {
                binding.rvStampListUsedSpotDetails.visibility = View.VISIBLE
                binding.clUsedStampRallyLineBottom.visibility = View.VISIBLE
            }

            binding.rvStampListUsedSpotDetails.layoutManager = LinearLayoutManager(context)
            binding.rvStampListUsedSpotDetails.adapter = adapter
            // The adapter is shared across rebinds; submitList diffs the new rows against the ones
            // already shown.
            adapter.submitList(spot.stamp_rally_spot_details)
            TextFieldStyles.applyDeleteTextStyle(rootActivity, binding.tvRouteGuideUsedStampRallyDuration)
            binding.tvRouteGuideUsedStampRallyDuration.setOnDebouncedClick(activity) {
                // The spot is looked up again when clicked, using spotPosition at that moment.
                OpenSpotMapAction(Ref.ObjectRef<Spot>().apply { element = data.eventDetails.spots.sortedWith(compareBy { it.sort_order })[spotPosition] }, this).invoke()
            }

            // A spot whose stamp is already taken gets a disabled button, so the claim flow cannot
            // start again.
            if (spot.is_got) {
                binding.tvActionUsedStampRally.text = "スタンプ獲得済"
                binding.tvActionUsedStampRally.background =
                    resources.getDrawable(R.drawable.button_comfirm_input_not_login)
                binding.tvActionUsedStampRally.isEnabled = false
            } else {
                binding.tvActionUsedStampRally.text = "スタンプを獲得する！"
                binding.tvActionUsedStampRally.background = resources.getDrawable(R.drawable.button_comfirm_input)
                TextFieldStyles.applyDeleteTextStyle(rootActivity, binding.tvActionUsedStampRally)
                binding.tvActionUsedStampRally.isEnabled = true
            }
            val dateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss")
            val newDateFotmat: SimpleDateFormat = SimpleDateFormat("HH:mm")
            // parse throws if open_time or close_time is not in HH:mm:ss form. The results are
            // turned into HH:mm text for comparison.
            val openDatetime: Date = dateFormat.parse(data.eventDetails.open_time)
            val closeDatetime: Date = dateFormat.parse(data.eventDetails.close_time)
            var openTimeStr: String = newDateFotmat.format(openDatetime)
            var closeTimeStr: String = newDateFotmat.format(closeDatetime)
            val nowTimeStr: String =
                newDateFotmat.format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).time)

            // The times are compared as zero-padded 24-hour text. For example, open 09:00 and
            // close 18:30 with now 12:05 passes, so the claim starts; now 19:00 fails and the
            // closed dialog opens.
            binding.tvActionUsedStampRally.setOnDebouncedClick(activity) {
                // 営業時間内のみスタンプを取得できる
                if (nowTimeStr >= openTimeStr && nowTimeStr <= closeTimeStr) {
                    onSpotSelected(data)
                } else {
                    showClosedDialog()
                }
            }
        }
    }

    private fun itemBindingInflater(): (LayoutInflater, ViewGroup?, Boolean) -> ItemStampRallySpotDetailBinding =
        ItemStampRallySpotDetailBinding::inflate

    /**
     * requestLocation may return null; the user coordinates are then left as they were, 0.0 at
     * first.
     */
    private fun updateLocation() {
        val tracker = LocationTracker(context)
        locationHelper = tracker
        lastLocation = tracker.requestLocation()
        lastLocation?.let { loc ->
            userLatitude = loc.latitude
            userLongitude = lastLocation?.longitude ?: 0.0
        }
    }

    /**
     * Sets the root activity's header icons and click targets when a home fragment is present, and
     * hides the content fragment when one is present.
     */
    private fun refreshMapView() {
        rootActivity.run {
            clearPendingFlag()
            homeFragment?.apply {
                setLeftIconState(1)
                setLeftClickListener(16)
                setRightIconState(4)
                setRightClickListener(4)
            }
            contentFragment?.let { setContentFragmentVisible(false) }
        }
    }

    override fun onResume() {
        super.onResume()
        // MapView must get lifecycle events forwarded for the map to render and release resources.
        binding.mapViewUsedStampRally.onResume()
        refreshMapView()
    }

    override fun onPause() {
        // The map is paused before the fragment so it stops drawing while the view still exists.
        binding.mapViewUsedStampRally.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The MapView is destroyed while the binding is still valid, before the base class
        // releases the view.
        binding.mapViewUsedStampRally.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Forwarded only while a view exists, because the binding needs the view.
        view?.let { binding.mapViewUsedStampRally.onLowMemory() }
    }

    /**
     * Each value is read only when its key is present; otherwise the field keeps its default, such
     * as position 0. A missing SPOT_ID string becomes the text "null" through toString.
     */
    private fun readArguments() {
        arguments?.takeIf { it.containsKey("POSITION_SPOT") }?.let {
            spotPosition = it.getInt("POSITION_SPOT")
        }
        arguments?.takeIf { it.containsKey("SPOT_ID") }
            ?.let { spotId = it.getString("SPOT_ID").toString() }
        arguments?.takeIf { it.containsKey("EVENT_ID") }
            ?.let { eventId = it.getInt("EVENT_ID") }
        arguments?.takeIf { it.containsKey("QR") }
            ?.let { isQr = it.getBoolean("QR") }
    }

    /**
     * Builds the marker bitmap by laying out the custom_marker view offscreen. Returns null for a
     * recycled input, which makes addSpotMarker skip the marker.
     */
    private fun buildCustomMarker(shopBitmap: Bitmap): Bitmap? {
        if (shopBitmap.isRecycled) return null
        val inflater =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val markerView = inflater.inflate(R.layout.custom_marker, null)
        val mapPinFrame = markerView.findViewById<FrameLayout>(R.id.map_pin)
        val back = BitmapFactory.decodeResource(resources, 2131231100)
        mapPinFrame.background = BitmapDrawable(resources, back)
        val shopIconView = markerView.findViewById<ImageView>(R.id.shop_icon)
        // The icon side is 55% of the background's shorter edge; a 100 by 120 px background gives
        // a 55 px square icon.
        val dpToPx = (back.width.coerceAtMost(back.height) * 0.55).toInt()
        val bitmap = Bitmap.createScaledBitmap(shopBitmap, dpToPx, dpToPx, false)
        val result = circleCrop(bitmap)
        shopIconView.setImageBitmap(result)
        // measure(0, 0) passes UNSPECIFIED specs, so the view takes its natural size, which is
        // then used for layout and the output bitmap.
        markerView.measure(0, 0)
        markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)
        markerView.buildDrawingCache()
        val img = Bitmap.createBitmap(
            markerView.measuredWidth,
            markerView.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(img)
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val bgDrawable = markerView.background
        bgDrawable?.draw(canvas)
        markerView.draw(canvas)
        return img
    }

    /**
     * Returns a copy of the bitmap in which only pixels inside a centred circle survive: the
     * circle is drawn first, then SRC_IN keeps source pixels only where the circle was painted.
     */
    private fun circleCrop(shopBitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(shopBitmap.width, shopBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, shopBitmap.width, shopBitmap.height)
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = -12434878
        // The radius is half the height; for the square bitmaps from buildCustomMarker this is the
        // inscribed circle.
        canvas.drawCircle(
            (shopBitmap.width / 2).toFloat(),
            (shopBitmap.height / 2).toFloat(),
            (shopBitmap.height / 2).toFloat(),
            paint
        )
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(shopBitmap, rect, rect, paint)
        return output
    }

    /**
     * Runs the event-details load on the main scope; the result reaches the screen through
     * eventDetailsData.
     */
    private fun loadEventDetails(eventId: Int) {
        AppDispatchers.mainScope().launch {
            LoadEventDetailsCoroutine(eventId, this@UsedStampRallyFragment).runCoroutine()
        }
    }

    /**
     * Reloads the spots on the main scope; publish results and the isOpen observer call this.
     */
    fun loadStampSpotAsync(eventId: Int) {
        AppDispatchers.mainScope().launch {
            LoadSpotsCoroutine(eventId, this@UsedStampRallyFragment).runCoroutine()
        }
    }

    /**
     * Entry point of the reward path: fetch the event again, then show the stamp image dialog.
     */
    fun loadRewardSpotAsync(eventId: Int) {
        AppDispatchers.mainScope().launch {
            FetchEventCoroutine(eventId, this@UsedStampRallyFragment).invokeWith()
        }
    }

    /**
     * Used when reward_trigger is not 2; passes its arguments in order to
     * PublishCompletedCoroutine, which checks is_completed first.
     */
    fun launchKeywordStampAsync(
        spotId: Int,
        keyword: String?,
        pin: String?,
        latitude: Double?,
        longitude: Double?
    ) {
        AppDispatchers.mainScope().launch {
            PublishCompletedCoroutine(spotId, keyword, pin, latitude, longitude, this@UsedStampRallyFragment).invokeWith()
        }
    }

    /**
     * Used when reward_trigger is 2; passes its arguments in order to PublishStampedCoroutine,
     * which checks only is_got.
     */
    fun launchQrStampAsync(
        spotId: Int,
        keyword: String?,
        pin: String?,
        latitude: Double?,
        longitude: Double?
    ) {
        AppDispatchers.mainScope().launch {
            PublishStampedCoroutine(spotId, keyword, pin, latitude, longitude, this@UsedStampRallyFragment).invokeWith()
        }
    }

    private fun loadSpotImagesAsync(id: Int) {
        AppDispatchers.mainScope().launch {
        }
    }
}
