/*
 * Shows an event's spots on a Google map as markers with a circular image and reports a tapped
 * marker's spot index to a registered listener. loadContent reads the event id, starts the MapView
 * lifecycle and requests the map asynchronously; onMapReady stores the map and only then fetches
 * event details, so mGoogleMap is set before any marker work runs. A successful fetch is posted to
 * spotsLiveData, whose observer rebuilds the spots list and calls showSpotsOnMap. That method
 * moves the camera and loads each spot's image, turning it into a marker tagged with the spot's
 * index, which onMarkerClick later hands to the listener.
 */
package jp.gartador.rakuen.fragment.stamp_rally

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
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import api2.AppDispatchers
import api2.ApiResult
import api2.FetchResultEmpty
import api2.FetchResultFailure
import app.fragment.BaseBindingFragment
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.ApiResponse
import jp.gartador.rakuen.data.model.EventDetailsResponse
import app.binding.MapStampRallyBinding as FragmentMapStampRallyBinding
import jp.gartador.rakuen.network.accessor.PalletImageLoader
import kotlinx.coroutines.launch
import repository.EventRepository

class MapStampRallyFragment : BaseBindingFragment<FragmentMapStampRallyBinding>(), OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener {
    /**
     * Assigned only in onMapReady; createMarker and showSpotsOnMap read it, and both run only
     * after the fetch that onMapReady starts.
     */
    private lateinit var mGoogleMap: GoogleMap

    /**
     * Both ids stay 0 when the arguments lack the matching key.
     */
    private var eventId: Int = 0
    private var spotId: Int = 0

    /**
     * Filled from a background coroutine with postValue, so the observer receives the value on the
     * main thread.
     */
    private val spotsLiveData = MutableLiveData<EventDetailsResponse>()
    /**
     * A spot's index in this list becomes its marker's tag, so the order must match the response's
     * spot order.
     */
    private val spots = ArrayList<CustomMarker>()

    /**
     * Empty bundle passed to mapView.onCreate, so no saved map state is restored.
     */
    private val mapState = Bundle()

    private var markerListener: OnMarkerSelectedListener? = null

    override fun createBinding(): (LayoutInflater, ViewGroup?, Boolean) -> FragmentMapStampRallyBinding =
        FragmentMapStampRallyBinding::inflate

    /**
     * readArguments must run first because onMapReady later fetches with eventId.
     */
    override fun loadContent() {
        readArguments()
        observeEventDetails()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        context?.applicationContext?.let {
            MapsInitializer.initialize(it)
        }
        this.mGoogleMap = googleMap
        mGoogleMap.setOnMarkerClickListener(this)

        // Load event details once the map is ready
        loadEventDetails(eventId)
    }

    /**
     * Every marker this fragment adds gets an Int index tag before it can be tapped. Returning
     * true consumes the click, so the map's default response to a marker click does not occur.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        markerListener?.onMarkerSelected(marker.tag as Int)
        return true
    }

    /**
     * The MapView needs its lifecycle forwarded by hand from the fragment.
     */
    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()

        // SETUP ROOT ACTIVITY
        setupRootActivity()
    }

    override fun onPause() {
        binding.mapView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        binding.mapView.onDestroy()
        super.onDestroyView()
    }

    fun setOnMarkerSelectedListener(listener: OnMarkerSelectedListener?) {
        markerListener = listener
    }

    /**
     * Returns null without adding anything when the bitmap is null or the position is null; only
     * when both are present is a marker added, titled with the snippet text.
     */
    private fun createMarker(
        latLng: LatLng?,
        bitmap: Bitmap?,
        snippet: String?
    ): Marker? {
        val markerOptions = MarkerOptions()
        markerOptions.draggable(true)
        if (latLng != null) {
            markerOptions.position(latLng)
        }
        markerOptions.title(snippet)
        if (bitmap == null) {
            return null
        }
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        return latLng?.let {
            mGoogleMap.addMarker(
                markerOptions.position(
                    it
                )
            )
        }
    }

    /**
     * Draws an opaque circle of radius height/2 at the centre, then SRC_IN keeps bitmap pixels
     * only inside that circle. For example, a 100x60 bitmap keeps a 60-pixel disc centred at
     * (50,30); square input, as createMarkerIcon passes, gives a full round crop. The paint colour
     * only acts as an opaque mask and never shows.
     */
    private fun makeCircularBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width, bitmap.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)

        val color = 0xFF424242.toInt()
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawCircle(
            (bitmap.width / 2).toFloat(),
            (bitmap.height / 2).toFloat(),
            (bitmap.height / 2).toFloat(), paint
        )

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    /**
     * A null response is posted as null, and the observer ignores it, so nothing changes on the
     * map.
     */
    private fun loadEventDetails(eventId: Int) {
        AppDispatchers.scope().launch {
            when (val result = EventRepository.fetchEventDetails(eventId)) {
                is ApiResult.FetchResultSuccess -> {
                    val response = result.data as ApiResponse<EventDetailsResponse, Any>?
                    spotsLiveData.postValue(response?.data)
                }

                is FetchResultEmpty, is FetchResultFailure -> {
                    // The one-second delay gives the screen time to settle before the alert
                    // appears; after that delay it shows only while the fragment is still added.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isAdded) return@postDelayed
                        CommonMethod.showCenteredAlert(
                            rootActivity,
                            getString(R.string.dialog_error_title),
                            getString(R.string.dialog_error_mes),
                            getString(R.string.dialog_button_ok)
                        )
                    }, 1000)
                }


            }
        }
    }

    /**
     * Renders the custom_marker layout to a bitmap, with the pin drawable as background and the
     * shop image scaled and cropped round inside it.
     */
    private fun createMarkerIcon(bitmap: Bitmap): Bitmap? {
        return try {
            val inflater =
                activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.custom_marker, null)
            val layoutMapPin = view.findViewById<FrameLayout>(R.id.map_pin)

            val bitmapMapPin = BitmapFactory.decodeResource(resources, R.drawable.bg_dialog_header)

            layoutMapPin.background = BitmapDrawable(
                resources, bitmapMapPin
            )

            val img = view.findViewById<ImageView>(R.id.shop_icon)

            // Set size image
            val imageResizeWidth = (minOf(bitmapMapPin.width, bitmapMapPin.height) * 0.6).toInt()

            val resizeImage = Bitmap.createScaledBitmap(bitmap, imageResizeWidth, imageResizeWidth, false)
            val bitmapShopIcon = makeCircularBitmap(resizeImage)
            img.setImageBitmap(bitmapShopIcon)
            img.scaleType = ImageView.ScaleType.CENTER_CROP

            // measure(0, 0) passes UNSPECIFIED specs, so the view takes its natural size, which
            // then sets both the layout bounds and the output bitmap size.
            view.measure(0, 0)
            // Define a new Bitmap
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val returnedBitmap: Bitmap = Bitmap.createBitmap(
                view.measuredWidth,
                view.measuredHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(returnedBitmap)
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN)
            val drawable = view.background
            drawable?.draw(canvas)
            view.draw(canvas)
            return returnedBitmap

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Camera centres on the first spot at zoom 12 only when that spot has a position; otherwise
     * the camera is left where it is.
     */
    private fun showSpotsOnMap() {
        val positionMap = spots.firstOrNull()?.getPosition()
        positionMap?.let {
            val defaultPosition =
                CameraPosition.builder().target(positionMap).zoom(12F).bearing(0f).build()
            val update: CameraUpdate = CameraUpdateFactory.newCameraPosition(defaultPosition)
            mGoogleMap.moveCamera(update)
        }

        spots.forEachIndexed { index, customMarker ->

            val palletImageLoader = PalletImageLoader(requireActivity())
            palletImageLoader.setCallback { bitmap, path ->
                if (bitmap != null) {
                    val iconMarker = createMarkerIcon(bitmap)
                    val marker = createMarker(
                        customMarker.getPosition(),
                        iconMarker,
                        customMarker.getImageId().toString()
                    )

                    marker?.tag = index
                    "getMaker:  $index"
                } else {
                    // When no bitmap arrives, a plain marker is placed at the spot's position,
                    // if it has one, tagged with the spot's index.
                    customMarker.getPosition()?.let { position ->
                        mGoogleMap.addMarker(
                            MarkerOptions().position(position)
                                .snippet("")
                        )?.tag = index
                    }
                }

            }

            // The spot's image id string serves as both the second and third argument.
            palletImageLoader.loadImage(
                activity, customMarker.getImageId().toString(),
                customMarker.getImageId().toString()
            )
        }

    }


    private fun readArguments() {
        arguments?.let {
            if (it.containsKey(EVENT_ID)) {
                eventId = it.getInt(EVENT_ID)
            }

            if (it.containsKey(SPOT_ID)) {
                spotId = it.getInt(SPOT_ID)
            }
        }
    }

    /**
     * Starts the MapView by hand and requests the map; onMapReady is the callback that triggers
     * the fetch.
     */
    private fun observeEventDetails() {
        binding.mapView.onCreate(mapState)
        binding.mapView.onResume()

        binding.mapView.getMapAsync(this)

        // Observes with the fragment itself as lifecycle owner. Each non-null response clears and
        // refills spots before markers are drawn.
        spotsLiveData.observe(this) { response ->
            response?.let {
                spots.clear()
                for (spot in it.eventDetails.spots) {
                    // A spot missing latitude or longitude is still added with a null position so
                    // indices stay aligned; it just gets no marker. A missing image_id becomes 0.
                    val position = if (spot.latitude != null && spot.longitude != null)
                        LatLng(spot.latitude.toDouble(), spot.longitude.toDouble())
                    else
                        null

                    spots.add(
                        CustomMarker(position, spot.image_id ?: 0)
                    )
                }

                // Show spots on the map
                showSpotsOnMap()
            }
        }
    }

    /**
     * Runs on every onResume, setting the host's header to a back icon on the left and a close
     * icon on the right, and hiding the content fragment when one exists.
     */
    private fun setupRootActivity() {
        rootActivity.clearPendingFlag()

        rootActivity.homeFragment?.apply {
            setLeftIconState(ICON_BACK)
            setLeftClickListener(CLICK_BACK)

            setRightIconState(ICON_CLOSE)
            setRightClickListener(CLICK_CLOSE)
        }
        rootActivity.contentFragment?.let {
            rootActivity.setContentFragmentVisible(false)
        }
    }

    /**
     * Receives the tapped marker's index into spots, not a map coordinate.
     */
    interface OnMarkerSelectedListener {
        fun onMarkerSelected(position: Int)
    }

    class CustomMarker(private val position: LatLng?, private val imageId: Int) {

        fun getPosition(): LatLng? {
            return position
        }

        fun getImageId(): Int {
            return imageId
        }
    }

    /**
     * The CLICK_ and ICON_ values are passed to the home fragment's header setters in
     * setupRootActivity.
     */
    companion object {
        private const val EVENT_ID = "EVENT_ID"
        private const val SPOT_ID = "SPOT_ID"
        private const val CLICK_BACK = 1
        private const val CLICK_CLOSE = 4
        private const val ICON_BACK = 1

        private const val ICON_CLOSE = 4
    }
}
