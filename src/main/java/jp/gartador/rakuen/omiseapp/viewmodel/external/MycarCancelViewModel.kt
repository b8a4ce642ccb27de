/*
 * Runs the MYCAR cancel flow and publishes its progress as a UiState flow. cancelMycar works on
 * the IO dispatcher: it fetches car info, loads it into the shared bannerHelper, then sends one
 * update request per listed car. Cars whose request succeeded are removed from bannerHelper.cars.
 * The result is Error if any step or request failed, else Completed. resetState puts the state
 * back to Idle.
 */
package jp.gartador.rakuen.omiseapp.viewmodel.external

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.api.MyCarApi
import app.settings.CarInfoList
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * MYCAR解約画面固有ViewModel。
 * MYCAR解約APIの呼び出しと状態管理のみを担当する。
 */
class MycarCancelViewModel(internal var rootActivity: RootActivityImpl) : ViewModel() {

    private val mycarApi = MyCarApi.getInstance()

    /**
     * Starts Idle; cancelMycar sets Loading, then Completed or Error.
     */
    private val mutableState = MutableStateFlow<UiState>(UiState.Idle)
    val stateFlow: StateFlow<UiState> = mutableState

    /**
     * Cars whose update request succeeded, removed from bannerHelper.cars after the loop.
     */
    private val cachedCars = ArrayList<CarInfoList>()
    private var cancelSucceeded = true

    /**
     * Sends requests one car at a time, in list order, and blocks until all finish. Example: with
     * three cars where the second fails, the first and third are cached and cancelSucceeded ends
     * false.
     */
    private fun loadMatchingCars(appId: String, userId: String) {
        cancelSucceeded = true
        runBlocking {
            for (car in RootActivityImpl.bannerHelper.cars.filterIsInstance<CarInfoList>()) {
                val carId = car.userCarId
                val success = sendCancelRequest(appId, userId, carId)
                if (success) {
                    cachedCars.add(car)
                } else {
                    cancelSucceeded = false
                }
            }
        }
    }

    private fun launchOnViewModelScope(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }

    /**
     * Parses the reply into a fresh CarInfoList; only result codes "100" and "203" count as
     * success.
     */
    private fun isSuccessfulResponse(responseData: String): Boolean {
        val carInfoResponse = CarInfoList().apply {
            reset()
            parseXml(responseData)
        }

        return carInfoResponse.resultCode == "100" || carInfoResponse.resultCode == "203"
    }

    /**
     * Refills the shared bannerHelper from this response, so the car list read afterwards is the
     * one just fetched; only result code "100" passes.
     */
    private fun isMycarCancelOk(content: String): Boolean {

        RootActivityImpl.bannerHelper.reset()

        RootActivityImpl.bannerHelper.parseXml(content)
        RootActivityImpl.bannerHelper.resolveLatestResources()
        RootActivityImpl.bannerHelper.sortByInspectionDate()

        val resultCode = RootActivityImpl.bannerHelper.resultCode
        return resultCode == "100"
    }

    /**
     * Any exception yields false, so one failing car does not stop the other requests.
     */
    private fun sendCancelRequest(appId: String, userId: String, carId: String): Boolean {
        return try {
            val response = mycarApi.updateCarInfo(rootActivity, appId, userId, carId)
            isSuccessfulResponse(response)
        } catch (e: Exception) {
            false
        }
    }

    fun cancelMycar(appId: String, userId: String) {
        launchOnViewModelScope {
            mutableState.value = UiState.Loading
            try {
                val response = mycarApi.getCarInfo(rootActivity, appId, userId)
                if (!isMycarCancelOk(response)) {
                    mutableState.value = UiState.Error(rootActivity.getString(R.string.text_mycar_cancel_error))
                    return@launchOnViewModelScope
                }

                // With no cars there is nothing to update, so the flow completes at once.
                if (RootActivityImpl.bannerHelper.cars.size > 0) {
                    loadMatchingCars(appId, userId)
                    for (car in cachedCars) {
                        RootActivityImpl.bannerHelper.cars.remove(car)
                    }

                    if (cancelSucceeded) {
                        mutableState.value = UiState.Completed
                    } else {
                        mutableState.value = UiState.Error(rootActivity.getString(R.string.text_mycar_cancel_error))
                    }
                } else {
                    mutableState.value = UiState.Completed
                }

            } catch (e: Exception) {
                e.toString()
                mutableState.value = UiState.Error(rootActivity.getString(R.string.text_mycar_cancel_error))
            }
        }
    }

    fun resetState() {
        mutableState.value = UiState.Idle
    }

    /**
     * Needed because the ViewModel takes the activity as a constructor argument.
     */
    class MycarCancelViewModelFactory(private val rootActivity: RootActivityImpl) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MycarCancelViewModel(rootActivity) as T
        }
    }
}
