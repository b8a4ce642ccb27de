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
import databinding.FragmentErrorStampRallyBinding
import app.binding.ItemListSpotDetailsBinding
import extensions.bindCloseButton
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.Spot
import jp.gartador.rakuen.data.model.StampRallySpotDetail
import kotlinx.coroutines.launch
import repository.EventRepository
import app.fragment.BindingViewHolder

object ErrorBindingFactory : (LayoutInflater) -> FragmentErrorStampRallyBinding {
    override fun invoke(inflater: LayoutInflater): FragmentErrorStampRallyBinding {
        return FragmentErrorStampRallyBinding.inflate(inflater)
    }
}

class PublishStampedCoroutine(
    private val spotId: Int,
    private val qr: String?,
    private val keyword: String?,
    private val lat: Double?,
    private val lng: Double?,
    private val fragment: UsedStampRallyFragment
) {
    suspend fun invokeWith() {
        val res = EventRepository.publishStamped(spotId, qr, keyword, lat, lng)
        val repositoryFetchResult = res
        if (repositoryFetchResult is ApiResult.FetchResultSuccess) {
            // The payload is forwarded even when null, so observers of the reward image data must
            // accept a null value. A success with null data publishes nothing else and leaves
            // isOpen untouched.
            fragment.getRewardImageData().m(repositoryFetchResult.payload?.data)
            val data = repositoryFetchResult.payload?.data
            if (data != null) {
                val eid = data.is_got
                // Only an exact 1 counts as got; null, 0 or any other value opens the error dialog
                // through isOpen instead of loading the reward spot.
                if (eid != null && eid == 1) {
                    fragment.loadRewardSpot(fragment.getEventId())
                } else {
                    fragment.isOpen.m(true)
                }
            }
        }

        if (repositoryFetchResult is FetchResultFailure) {
            // The alert is posted to the main looper because invokeWith can resume off the main
            // thread and the dialog needs the UI thread. It appears after a 1000 ms delay.
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable(fragment), 1000)
        }

        if (repositoryFetchResult is FetchResultEmpty) {
            // An empty result shows the same title, message and button as a failure; only the
            // runnable class differs.
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable2(fragment), 1000)
        }
    }

    class ErrorDialogRunnable(private val fragment: UsedStampRallyFragment) : Runnable {
        override fun run() {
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
            CommonMethod.showCenteredAlert(
                fragment.rootActivity,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_mes),
                fragment.getString(R.string.dialog_button_ok)
            )
        }
    }
}

class PublishCompletedCoroutine(
    private val spotId: Int,
    private val qr: String?,
    private val keyword: String?,
    private val lat: Double?,
    private val lng: Double?,
    private val fragment: UsedStampRallyFragment
) {
    suspend fun invokeWith() {
        val res = EventRepository.publishStamped(spotId, qr, keyword, lat, lng)
        val repositoryFetchResult = res
        // is_completed == 1 takes priority over is_got: a completed rally reloads the stamp spots
        // and never reaches the reward branch, even when is_got is also 1.
        if (repositoryFetchResult is ApiResult.FetchResultSuccess) {
            // The reward image data is pushed for every success, including a null payload, before
            // any branch runs; only the branching below is skipped when data is null.
            fragment.getRewardImageData().m(repositoryFetchResult.payload?.data)

            val data = repositoryFetchResult.payload?.data
            if (data != null) {
                val eventIdNew = data.is_completed
            if (eventIdNew != null && eventIdNew == 1) {
                fragment.loadStampSpot(fragment.getEventId())
            } else {
                val eid = data.is_got
                if (eid != null && eid == 1){
                    fragment.loadRewardSpot(fragment.getEventId())
                } else {
                    fragment.isOpen.m(true)
                }
            }}
        }

        if (repositoryFetchResult is FetchResultFailure) {
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable(fragment), 1000)
        }

        if (repositoryFetchResult is FetchResultEmpty) {
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable2(fragment), 1000)
        }
    }

    class ErrorDialogRunnable(private val fragment: UsedStampRallyFragment) : Runnable {
        override fun run() {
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
            CommonMethod.showCenteredAlert(
                fragment.rootActivity,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_mes),
                fragment.getString(R.string.dialog_button_ok)
            )
        }
    }
}

class FetchEventCoroutine(
    private val eventId: Int,
    private val fragment: UsedStampRallyFragment
) {
    suspend fun invokeWith() {
        val res = EventRepository.fetchEvent(eventId)
        val repositoryFetchResult = res
        if (repositoryFetchResult is ApiResult.FetchResultSuccess) {
            // The stamp image request is started in a new coroutine from AppDispatchers.scope(),
            // so invokeWith returns without waiting for it, and that work is not tied to the
            // caller's coroutine.
            AppDispatchers.scope().launch {
                fragment.showStampImageRequestFor(repositoryFetchResult.payload?.data)
            }
        }

        if (repositoryFetchResult is FetchResultFailure) {
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable(fragment), 1000)
        }

        if (repositoryFetchResult is FetchResultEmpty) {
            Handler(Looper.getMainLooper()).postDelayed(ErrorDialogRunnable2(fragment), 1000)
        }
    }

    class ErrorDialogRunnable(private val fragment: UsedStampRallyFragment) : Runnable {
        override fun run() {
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
            CommonMethod.showCenteredAlert(
                fragment.rootActivity,
                fragment.getString(R.string.dialog_error_title),
                fragment.getString(R.string.dialog_error_mes),
                fragment.getString(R.string.dialog_button_ok)
            )
        }
    }
}

class SpotErrorBinder(
    private val spot: Spot?,
    private val fragment: UsedStampRallyFragment
) {
    fun bindViews(binding: FragmentErrorStampRallyBinding) {
        // Both close controls run the same steps: dismiss closedDialog, then set isOpen to false,
        // so observers of isOpen see the dialog as closed.
        binding.closePointPopupImage.setOnClickListener { fragment.onCloseClick(it) }
        when {
            // When both gps and keyword publishing are 1, both error texts are shown. With gps
            // alone only the location text appears. Every other case shows the keyword text,
            // including a null spot or a spot with neither flag set.
            spot?.is_stamp_published_type_gps == 1 && spot?.is_stamp_published_type_keyword == 1 -> {
                binding.errorLocationText.visibility = View.VISIBLE
                binding.errorKeywordText.visibility = View.VISIBLE
            }
            spot?.is_stamp_published_type_gps == 1 -> binding.errorLocationText.visibility = View.VISIBLE
            else -> binding.errorKeywordText.visibility = View.VISIBLE
        }
        // bindCloseButton receives fragment.activity, which can be null if the fragment is
        // detached.
        binding.tvCloseError.bindCloseButton(fragment.activity) { CloseErrorAction(fragment).dismissDialog() }
    }

    private fun UsedStampRallyFragment.onCloseClick(view: View) {
        closedDialog.dismiss()
        isOpen.m(false)
    }

    class CloseErrorAction(private val fragment: UsedStampRallyFragment) {
        fun dismissDialog() {
            fragment.closedDialog.dismiss()
            fragment.isOpen.m(false)
        }
    }
}

object DisableCancelOnShow {
    /**
     * A non-cancelable dialog ignores the back button, so it can be closed only through its own
     * close controls.
     */
    fun disableCancel(dialog: Dialog) {
        dialog.setCancelable(false)
    }
}

class SpotRecyclerAdapter(
    diffCallback: DiffUtil.ItemCallback<StampRallySpotDetail>,
    private val factory: (LayoutInflater, ViewGroup?, Boolean) -> ItemListSpotDetailsBinding
) : ListAdapter<StampRallySpotDetail, BindingViewHolder>(diffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder =
        BindingViewHolder(parent, factory)

    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        // Reads from currentList, which ListAdapter replaces as a whole when a new list is
        // submitted; position is valid only for the list currently bound.
        val spot = currentList[position]
        getItemCount()
        (holder.binding as ItemListSpotDetailsBinding).titleSpotDetailsText.text =spot.title
        (holder.binding as ItemListSpotDetailsBinding).decryptionSpotDetailsText.text = spot.description
    }
}
