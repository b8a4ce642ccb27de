/*
 * Shows a member's point balance and a tabbed point history, fetching both from the repository in
 * one coroutine. loadContent first sets the host activity's header icons, registers the LiveData
 * observers and attaches the pager with its tab labels, then starts the fetch. The coroutine posts
 * each result to its LiveData field; the observers update the balance text and pass the history to
 * the pager adapter. A failed or empty fetch shows an alert after a one-second delay, which is
 * skipped if the fragment is no longer added.
 */
package jp.gartador.rakuen.fragment.memberpoint

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import api2.ApiResult
import api2.AppDispatchers
import api2.FetchResultEmpty
import api2.FetchResultFailure
import app.fragment.BaseBindingFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.binding.PointHistoryBinding
import app.util.DateFormatter
import app.util.TimeProvider
import app.storage.NumberFormatter
import jp.gartador.rakuen.R
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.data.model.ApiResponse
import jp.gartador.rakuen.data.model.DataBalance
import jp.gartador.rakuen.data.model.PointHistoryResponse
import kotlinx.coroutines.launch
import repository.PointRepository

class PointHistoryFragment : BaseBindingFragment<PointHistoryBinding>() {

    override fun createBinding(): (LayoutInflater, ViewGroup?, Boolean) ->
    PointHistoryBinding
        = PointHistoryBinding::inflate

    /**
     * Assigned in loadContent after observeData has registered the history observer. That observer
     * reads it when history data arrives.
     */
    private lateinit var fragmentAdapter: PointHistoryPagerAdapter

    /**
     * Written from the fetch coroutine with postValue, so observers receive values on the main
     * thread and only while this fragment's lifecycle is active.
     */
    val historyLiveData = MutableLiveData<PointHistoryResponse>()
    val balanceLiveData = MutableLiveData<DataBalance>()

    /**
     * Runs from loadContent, onPause and onResume, so the header icons and click handlers are
     * applied again each time the fragment pauses or resumes. The content fragment is hidden only
     * when one exists.
     */
    private fun resetRootState() {
        rootActivity.apply {
            clearPendingFlag()
            homeFragment?.apply {
                setLeftIconState(1)
                setLeftClickListener(14)
                setRightIconState(4)
                setRightClickListener(4)
            }
            if (contentFragment != null) {
                setContentFragmentVisible(false)
            }
        }
    }

    private fun observeData() {
        // An empty point string leaves the previous balance text in place rather than blanking it.
        balanceLiveData.observe(this) { response ->
            if (response.point.isNotEmpty()) {
                binding.tvNumberOfBalance.text = NumberFormatter.format(response.point)
            }
        }

        historyLiveData.observe(this) { response ->
            fragmentAdapter.submitHistory(response)
        }

        // The date label is refreshed at once, before the reload result arrives, and even when the
        // network check fails.
        binding.ivReload.setOnClickListener {
            binding.tvDate.text = DateFormatter.format(TimeProvider.now())
            reloadOrShowError()
        }
    }

    /**
     * Positions other than 0 to 2 leave the tab text unset.
     */
    private fun setTabText(tabLayout : TabLayout.Tab,position: Int){
        when (position) {
            0 -> {
                tabLayout.text = getString(R.string.point_history_tab_all)
            }
            1 -> {
                val tabText = getString(R.string.point_history_tab_earn)
                tabLayout.text = tabText
            }
            2 -> {
                tabLayout.text = getString(R.string.point_history_tab_use)
            }
        }
    }

    override fun loadContent() {
        resetRootState()
        observeData()
        binding.tvDate.text = DateFormatter.format(TimeProvider.now())
        binding.run {
            fragmentAdapter = PointHistoryPagerAdapter(this@PointHistoryFragment)
            vpPoints.adapter = fragmentAdapter
            // Turns off saving and restoring of the pager's view state with the fragment.
            vpPoints.isSaveEnabled = false
            TabLayoutMediator(tabLayout, vpPoints) { tab, position ->
                setTabText(tab,position)
            }.attach()
        }

        // Runs last so that the adapter exists and the observers are registered before any result
        // is posted.
        loadPointData()
    }

    // Loads the point history first, then the balance
    private fun loadPointData() {
        // The history and balance fetches run one after the other. The balance is still fetched
        // when the history fails, so two failures queue two alerts.
        AppDispatchers.scope().launch {
            val result = PointRepository.fetchPointHistory()
            if (result is ApiResult.FetchResultSuccess<*>) {
                // Unwraps the payload with unchecked casts. A null response posts null.
                val response = result.data as ApiResponse<*, *>?
                historyLiveData.postValue(response?.data as PointHistoryResponse?)
            }
            if (result is FetchResultFailure) {
                // Posted to the main looper because the dialog must be shown on the UI thread. The
                // isAdded check avoids calling getString and rootActivity after the fragment has
                // been detached during the one-second delay.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isAdded) return@postDelayed
                    CommonMethod.showCenteredAlert(
                        rootActivity,
                        getString(R.string.dialog_error_title),
                        getString(R.string.dialog_error_mes),
                        getString(R.string.dialog_button_ok),
                    )
                }, 1000)
            }
            if (result is FetchResultEmpty) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isAdded) return@postDelayed
                    CommonMethod.showCenteredAlert(
                        rootActivity,
                        getString(R.string.dialog_error_title),
                        getString(R.string.dialog_error_mes),
                        getString(R.string.dialog_button_ok),
                    )
                }, 1000)
            }

            val resultBalance = PointRepository.fetchBalance()
            if (resultBalance is ApiResult.FetchResultSuccess<*>) {
                val response = resultBalance.data as ApiResponse<*, *>?
                balanceLiveData.postValue(response?.data as DataBalance?)
            }
            if (resultBalance is FetchResultFailure) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isAdded) return@postDelayed
                    CommonMethod.showCenteredAlert(
                        rootActivity,
                        getString(R.string.dialog_error_title),
                        getString(R.string.dialog_error_mes),
                        getString(R.string.dialog_button_ok),
                    )
                }, 1000)
            }
            if (resultBalance is FetchResultEmpty) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isAdded) return@postDelayed
                    CommonMethod.showCenteredAlert(
                        rootActivity,
                        getString(R.string.dialog_error_title),
                        getString(R.string.dialog_error_mes),
                        getString(R.string.dialog_button_ok),
                    )
                }, 1000)
            }

        }
    }

    /**
     * Public entry for the reload icon. When the network is unavailable it shows the exit dialog
     * and does not fetch.
     */
    fun reloadOrShowError() {
        if (!CommonMethod.isNetworkAvailable(context)) {
            val title = getResources().getString(R.string.dialog_error_title)
            val msg = getResources().getString(R.string.communication_can_not_performed)
            val button = getResources().getString(R.string.dialog_button_close)
            rootActivity.showExitDialog(title, msg, button)
        } else {
            loadPointData()
        }
    }

    /**
     * Reapplies the header state on pause.
     */
    override fun onPause() {
        super.onPause()
        resetRootState()
    }

    /**
     * Reapplies the header state on resume.
     */
    override fun onResume() {
        super.onResume()
        resetRootState()
    }
}
