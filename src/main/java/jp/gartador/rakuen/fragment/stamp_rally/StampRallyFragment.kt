/*
 * Shows an event's stamp rally spots as a two-column grid of images, each marked stamped or not,
 * and opens a stamp detail screen when a spot is tapped or picked by index. On load it reads the
 * event id from the arguments, starts an observer and fetches the event details on an IO
 * coroutine. A success is posted through LiveData to the main thread, where the spots are sorted,
 * handed to the adapter and counted into a stamped/total label, while a failure or empty result
 * shows an error alert a second later. Each row loads its image asynchronously and uses the row's
 * view tag to drop results that arrive after the holder was reused. On resume it sets the host
 * activity's header icons and hides its content fragment.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter

import app.binding.ListStampRallyBinding as FragmentListStampRallyBinding
import app.binding.ItemImageStampRallyBinding

import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure

import repository.EventRepository

import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.EventDetailsResponse
import jp.gartador.rakuen.data.model.Spot
import jp.gartador.rakuen.network.accessor.PalletImageLoader

import kotlinx.coroutines.launch

import app.fragment.BaseBindingFragment
import app.fragment.BindingViewHolder

class StampRallyFragment : BaseBindingFragment<FragmentListStampRallyBinding>() {
    /**
     * Stays 0 until readArguments finds an EVENT_ID argument, and is sent to both the fetch and
     * the detail navigation.
     */
    private var eventId = 0
    /**
     * Carries the fetched response from the IO coroutine to the main thread, where
     * observeEventDetails consumes it.
     */
    private val eventDetailsLiveData = MutableLiveData<EventDetailsResponse>()
    private var eventDetailsResponse: EventDetailsResponse? = null
    /**
     * Lives as long as this fragment instance, so the one-time permission request is allowed again
     * in a new instance.
     */
    private var permissionRequested = false

    private val adapter = SpotAdapter(
        object : DiffUtil.ItemCallback<Spot>() {
            override fun areItemsTheSame(oldItem: Spot, newItem: Spot): Boolean = false
            override fun areContentsTheSame(oldItem: Spot, newItem: Spot): Boolean = false
        },
        createItemBindingFactory()
    )
    /**
     * Inner class so that rows can reach the fragment's view, activity, event id and permission
     * request.
     */
    inner class SpotAdapter(
        diffCallback: DiffUtil.ItemCallback<Spot>,
        private val itemBindingFactory: (LayoutInflater, ViewGroup?, Boolean) -> ItemImageStampRallyBinding
    ) : ListAdapter<Spot, BindingViewHolder<ItemImageStampRallyBinding>>(diffCallback) {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): BindingViewHolder<ItemImageStampRallyBinding> {
            return BindingViewHolder(parent, itemBindingFactory)
        }

        override fun onBindViewHolder(holder: BindingViewHolder<ItemImageStampRallyBinding>, position: Int) {
            val spot = currentList[position]
            itemCount

            holder.binding.ivStampRally.setOnClickListener {
                if (spot.is_stamp_published_type_gps == 1)
                    // request location permission for GPS-published stamps
                    requestLocationPermission()
                // Navigation runs straight after the permission request, without waiting for the
                // user's answer.
                val action = StampRallyDirections.actionStampDetail().apply {
                    // Position is the index in the sorted list, captured when the row was bound.
                    arguments.putInt("POSITION_SPOT", position )
                    arguments.putInt("EVENT_ID", getCurrentEventId())
                    // Uses the tapped spot's id from the sorted list shown in the grid.
                    arguments.putInt("SPOT_ID_STAMPED", spot.id)
                }

                view?.findNavController()?.navigate(action)
            }

            holder.binding.tvTitleImageStampRally.text = spot.title

            // The tag records which spot this holder currently shows; the image callback below
            // compares against it.
            holder.binding.root.tag = spot
            val imageLoader = PalletImageLoader(requireActivity())
            imageLoader.setCallback(object : PalletImageLoader.ImageCallback {
                override fun onImageLoaded(bitmap: Bitmap?, imageId: String) {
                    // Reference check: if the holder was rebound to another spot before this image
                    // arrived, the stale bitmap is dropped.
                    if (holder.binding.root.tag !== spot) return
                    if (bitmap != null) {
                        holder.binding.cvImageStampRally.visibility = View.VISIBLE
                        holder.binding.ivStampRally.setImageBitmap(bitmap)

                        val getDrawableSavedEvent = BitmapFactory.decodeResource(context?.resources, R.drawable.imge_stamprally370_370)
                        val desiredWidth: Double = 370.0
                        // Each side is multiplied by 370 divided by itself, so the result is about
                        // 370 by 370 whatever the source size. For example, a 185 by 185 drawable
                        // is scaled by 2.
                        var bitmap = Bitmap.createScaledBitmap(getDrawableSavedEvent, (getDrawableSavedEvent.width * (desiredWidth/getDrawableSavedEvent.width)).toInt(), (getDrawableSavedEvent.height * (desiredWidth/getDrawableSavedEvent.height)).toInt(), true )
                        holder.binding.ivStampedStampRally.setImageBitmap(bitmap)
                        // The stamp overlay shows only for spots already collected.
                        if (spot.is_got) {
                            holder.binding.ivStampedStampRally.visibility = View.VISIBLE
                            holder.binding.ivStampedStampRally.isEnabled = false
                            holder.binding.ivStampedStampRally.visibility = View.VISIBLE
                            holder.binding.ivStampedStampRally.isEnabled = false
                        } else {
                            holder.binding.ivStampedStampRally.visibility = View.GONE
                            holder.binding.ivStampedStampRally.isEnabled = true
                            holder.binding.ivStampedStampRally.visibility = View.GONE
                            holder.binding.ivStampedStampRally.isEnabled = true
                        }
                    }
                }
            })

            imageLoader.loadImage(activity, spot.image_id.toString(), spot.image_id.toString())
        }
    }

    override fun loadContent() {
        // Must run first so eventId is set before the fetch below uses it.
        readArguments()

        // The observer is registered before the fetch starts. postValue delivers on the main
        // thread, so the observer runs after this method has attached the adapter.
        observeEventDetails()
        loadEventDetails(eventId)
        "StampRallyFragment: $eventId"
        binding.imageList.adapter = adapter
        // Two columns per row.
        binding.imageList.layoutManager = GridLayoutManager(context,2)
        adapter.submitList(eventDetailsResponse?.eventDetails?.spots)
    }

    override fun createBinding(): (LayoutInflater, ViewGroup?, Boolean) -> FragmentListStampRallyBinding =
        FragmentListStampRallyBinding::inflate

    override fun onResume() {
        super.onResume()
        // Runs on each resume so the host header is set again when this screen comes back into
        // view.
        refreshRootActivity()
    }

    fun getCurrentEventId(): Int {
        return eventId
    }

    /** A map marker was tapped: opens that spot's detail (the marker's tag is the spot's index). */
    fun updateSpotPosition(position: Int) {
        showStampDetail(position)
    }

    /**
     * Unlike the grid tap, this passes no SPOT_ID_STAMPED argument.
     */
    fun showStampDetail(index: Int) {
        val action = StampRallyDirections.actionStampDetail().apply {
            arguments.putInt("EVENT_ID", eventId)
            arguments.putInt("POSITION_SPOT", index)
        }
        view?.findNavController()?.navigate(action)
    }

    private fun refreshRootActivity() {
        val rootActivity = rootActivity
        rootActivity.clearPendingFlag()
        // The numbers 1 and 4 are passed through to the host's icon and click setters as they
        // stand.
        rootActivity.homeFragment?.let {
            it.setLeftIconState(1)
            rootActivity.homeFragment.setLeftClickListener(1)
            rootActivity.homeFragment.setRightIconState(4)
            rootActivity.homeFragment.setRightClickListener(4)
        }
        rootActivity.contentFragment?.let {
            rootActivity.setContentFragmentVisible(false)
        }
    }

    private fun createItemBindingFactory(): (LayoutInflater, ViewGroup?, Boolean) -> ItemImageStampRallyBinding {
        return ItemImageStampRallyBinding::inflate
    }

    // connect api endpoint
    private fun loadEventDetails(eventId: Int) {
        AppDispatchers.ioScope().launch {
            // Success posts the inner data cast to the response type; a null there is posted as
            // null, which the observer ignores.
            when (val result = EventRepository.fetchEventDetails(eventId)) {
                is ApiResult.FetchResultSuccess -> eventDetailsLiveData.postValue(result.data?.data as EventDetailsResponse?)
                is FetchResultFailure -> Handler(Looper.getMainLooper()).postDelayed({
                    // The alert is posted on the main looper one second later and is skipped if
                    // the fragment is no longer attached by then.
                    if (isAdded) CommonMethod.showCenteredAlert(
                        rootActivity,
                        getString(R.string.dialog_error_title),
                        getString(R.string.dialog_error_mes),
                        getString(R.string.dialog_button_ok),
                    )
                }, 1000)
                is FetchResultEmpty -> Handler(Looper.getMainLooper()).postDelayed({
                    if (isAdded) CommonMethod.showCenteredAlert(
                        rootActivity,
                        getString(R.string.dialog_error_title),
                        getString(R.string.dialog_error_mes),
                        getString(R.string.dialog_button_ok),
                    )
                }, 1000)
            }
        }
    }

    private fun readArguments() {
        val arg = arguments
        val validate = arg != null && arg.containsKey("EVENT_ID")
        // If the argument is missing, eventId keeps its current value.
        if (!validate) return
        eventId = arg!!.getInt("EVENT_ID")
    }

    private fun observeEventDetails() {
        // The fragment itself is the lifecycle owner here, so updates arrive only while it is at
        // least started.
        eventDetailsLiveData.observe(this, Observer {
            if (it != null) {
                // Spots are sorted by sort_order before display, so grid positions follow that
                // order and not the order returned by the server.
                val response = it.eventDetails.spots.sortedBy { item -> item.sort_order }

                adapter.submitList(response.toMutableList())

                // For example, 5 spots with 2 collected show "2" and "/5".
                binding.countText.text = response.filter { spotItem -> spotItem.is_got }.size.toString()
                binding.maxSpotText.text = "/" + response.size
            }
        })
    }

    private fun requestLocationPermission() {
        val dialogRequestLocation = "android.permission.ACCESS_FINE_LOCATION"
        val permission = arrayOf(dialogRequestLocation)
        // Nothing happens if fine location is already granted.
        if (ContextCompat.checkSelfPermission(rootActivity,dialogRequestLocation) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(rootActivity,dialogRequestLocation)) {
                // the user has denied the permission before
                permissionRequested = true
                // When a rationale applies, the request is repeated on every tap of a GPS spot.
                ActivityCompat.requestPermissions(rootActivity,permission, rootActivity.locationPermissionRequestCode)
            } else {
                // request only once per fragment instance
                if (!permissionRequested) {
                    // Without a rationale, only the first tap in this instance triggers the
                    // request.
                    permissionRequested = true
                    ActivityCompat.requestPermissions(rootActivity,permission, rootActivity.locationPermissionRequestCode)
                }
            }
        }
    }
}
