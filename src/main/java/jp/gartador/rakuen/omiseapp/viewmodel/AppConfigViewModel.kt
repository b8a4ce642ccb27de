/*
 * Fetches an app configuration, runs the coupon install and acquire flows, and submits pending
 * question answers, reporting each step as an AppConfigState posted to the state LiveData. Every
 * request starts a coroutine on viewModelScope with Dispatchers.IO, and observers switch on the
 * result strings, such as "Loading", "get_config_success" or "update_answer_error". A successful
 * config response is decoded into appConfigData, which the question and coupon-setting getters
 * read. Callers set answerJson and saveAnswerJson first: submitAnswer sends the first to the
 * server and, on success, stores the second locally and clears both.
 */
package jp.gartador.rakuen.omiseapp.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.data.entity.AnswerEntity
import app.config.AppConfigData
import app.config.CouponSetting
import app.coupon.CouponEvent
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponPage
import jp.gartador.rakuen.omiseapp.data.repository.CouponRepository
import jp.gartador.rakuen.omiseapp.data.repository.UserAnswerRepository
import jp.gartador.rakuen.omiseapp.service.ImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import data.model.user.User

/**
 * Loads the app configuration, installs and acquires coupons and submits user answers.
 */
class AppConfigViewModel(
    private val context: Context,
    private val appConfigRepository: UserAnswerRepository,
    private val couponRepository: CouponRepository
) : ViewModel() {

    /**
     * Cancels every pending load on the ImageLoader instance obtained for the held context.
     */
    fun cancelImageLoads() {
        ImageLoader.getOrCreate(context).cancelAll()
    }

    /**
     * Result of a request, posted to [state].
     */
    data class AppConfigState(val result: String, val value: String?)

    /**
     * Creates [AppConfigViewModel] instances with the given dependencies.
     */
    class Factory(
        private val context: Context,
        private val appConfigRepository: UserAnswerRepository,
        private val couponRepository: CouponRepository
    ) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so every request gets an AppConfigViewModel built from the
            // factory's dependencies.
            return AppConfigViewModel(context, appConfigRepository, couponRepository) as T
        }
    }

    /**
     * Updates come from IO threads, so only postValue is used, and several posts made before the
     * main thread runs can reach observers as only the last one.
     */
    private val _state = MutableLiveData<AppConfigState>()
    val state: LiveData<AppConfigState> = _state

    /**
     * Stays null until a success response carries a data object, and clearConfig resets it.
     */
    private var appConfigData: AppConfigData? = null

    private var user: User? = null

    /**
     * Both payloads must be non-blank for submitAnswer to send anything.
     */
    var answerJson: String? = null
    var saveAnswerJson: String? = null
    /**
     * Stays null until the first addSelected call, so removeSelected and clearSelected do nothing
     * before then.
     */
    var selectedIds: MutableSet<Int>? = null
        private set

    /**
     * Set true when acquireCoupon starts and false on its data or error event, but loading events
     * leave it unchanged.
     */
    var couponLoading: Boolean = false

    fun setUser(user: User?) {
        this.user = user
    }

    /**
     * Loads the config data for the given [appId].
     */
    fun loadAppConfig(appId: String) {
        launchInBackground {
            _state.postValue(AppConfigState("Loading", ""))
            try {
                val result = appConfigRepository.fetchConfig(context, appId)
                // Parse failures inside handleConfigResponse also land in this catch, so a
                // non-JSON body or a non-integer "success" posts "Error".
                handleConfigResponse(result)
            } catch (e: Exception) {
                _state.postValue(AppConfigState("Error", "Request app config error!"))
            }
        }
    }

    /**
     * Installs the birthday coupon for [userId].
     */
    fun installCoupon(appId: String, userId: String) {
        launchInBackground {
            _state.postValue(AppConfigState("Loading", ""))
            // The outer coroutine only launches this inner one and ends, and the flow is collected
            // here, so each data event posts install_coupon_success again.
            viewModelScope.launch(Dispatchers.IO) {
                couponRepository.loadBirthdayCoupon(context, appId, userId).collect { event ->
                    when (event) {
                        is CouponEvent.DataEvent<*> -> _state.postValue(AppConfigState("install_coupon_success", ""))
                        is CouponEvent.ErrorEvent -> _state.postValue(AppConfigState("install_coupon_error", ""))
                        is CouponEvent.LoadingEvent -> _state.postValue(AppConfigState("Loading", ""))
                    }
                }
            }
        }
    }

    /**
     * Acquires the usable coupons for [userId].
     */
    fun acquireCoupon(
        appContext: Context,
        appId: String,
        userId: String,
        coupon: CouponPage
    ) {
        launchInBackground {
            couponLoading = true
            _state.postValue(AppConfigState("Loading", ""))
            viewModelScope.launch(Dispatchers.IO) {
                couponRepository.loadUsableCouponPages(appContext, appId, userId, coupon).collect { event ->
                    when (event) {
                        is CouponEvent.DataEvent<*> -> {
                            couponLoading = false
                            // refreshUnreadCount starts its own coroutine, so the success state
                            // can be posted before the new unread count is stored.
                            refreshUnreadCount()
                            _state.postValue(AppConfigState("get_total_coupon_success", ""))
                        }
                        is CouponEvent.ErrorEvent -> {
                            couponLoading = false
                            // The error path clears the refresh flag itself, because
                            // refreshUnreadCount, which normally clears it, runs only on data
                            // events.
                            couponRepository.couponStore?.isRefreshing = false
                            _state.postValue(AppConfigState("get_total_coupon_error", ""))
                        }
                        is CouponEvent.LoadingEvent -> _state.postValue(AppConfigState("Loading", ""))
                    }
                }
            }
        }
    }

    /**
     * Skips the profile questions of the registration: the pending answers are dropped, so
     * nothing is submitted for them.
     */
    fun skipQuestions() {
        answerJson = null
        saveAnswerJson = null
    }

    /**
     * Submits the pending answer if both answer payloads are set.
     */
    fun submitAnswer(appId: String, userId: String) {
        val answer = answerJson
        val saveAnswer = saveAnswerJson
        // If either payload is null or blank, it returns without posting any state.
        if (answer.isNullOrBlank() || saveAnswer.isNullOrBlank()) return

        submitAnswer(appId, userId, answer, saveAnswer)
    }

    val appConfig: AppConfigData? get() = appConfigData

    /** True when config data is available and has at least one question. */
    fun hasAppConfigData(): Boolean = appConfigData?.let { it.questions.isNotEmpty() } ?: false

    fun addSelected(id: Int) {
        if (selectedIds == null) selectedIds = mutableSetOf()
        selectedIds?.add(id)
    }

    fun removeSelected(id: Int) {
        selectedIds?.remove(id)
    }

    fun clearSelected() {
        selectedIds?.clear()
    }

    fun isSelected(id: Int): Boolean = selectedIds?.contains(id) == true

    fun hasNoSelected(): Boolean = selectedIds.isNullOrEmpty()

    val couponSetting: CouponSetting? get() = appConfigData?.couponSetting

    /** Clears the cached config payload. */
    fun clearConfig() {
        appConfigData = null
    }

    /** True when the config payload has been fetched. */
    fun isConfigLoaded(): Boolean = appConfigData != null

    /** Reads the cached unread-coupon badge count. */
    fun getCouponBadgeCount(): Int = couponRepository.couponStore?.selection?.allCouponUnReadCount ?: 0

    private fun submitAnswer(appId: String, userId: String, answerJson: String, saveAnswerJson: String) {
        launchInBackground {
            _state.postValue(AppConfigState("Loading", ""))
            try {
                val result = appConfigRepository.submitFreeAnswer(context, appId, userId, answerJson)
                // Failures in handling the response, such as a failed local insert or non-numeric
                // ids, are caught here too and post "Error".
                handleUpdateAnswerResponse(result, appId, userId, saveAnswerJson)
            } catch (e: Exception) {
                _state.postValue(AppConfigState("Error", "Request update user question error!"))
            }
        }
    }

    private fun handleConfigResponse(result: String) {
        val reader = Json.parseToJsonElement(result)
        // A missing "success" key gives null and takes the error branch, while a non-integer value
        // throws from int.
        val status = reader.jsonObject["success"]?.jsonPrimitive?.int

        if (status == 1) {
            // A success response without a data object keeps the previous appConfigData but still
            // posts get_config_success.
            setAppConfig(reader.jsonObject["data"]?.jsonObject)
            _state.postValue(AppConfigState("get_config_success", ""))
        } else {
            // If "message" is absent, the !! throws and loadAppConfig posts "Error". toString on a
            // JSON string keeps its quotes, so a message bad is posted with the quote marks around
            // it.
            _state.postValue(AppConfigState("get_config_error", reader.jsonObject["message"]!!.toString()))
        }
    }

    // Recounts the unread coupons and stores the count on the coupon store.
    private fun refreshUnreadCount() {
        launchInBackground {
            // Does nothing when no coupon store exists, and isRefreshing is then left as it was.
            val store = couponRepository.couponStore ?: return@launchInBackground
            // Counts the new coupons among the store's full coupon id list and writes the count
            // back for getCouponBadgeCount.
            val count = store.couponStore.getAllNewCouponsCount(store.selection.allCouponIdList)
            store.selection.allCouponUnReadCount = count
            store.isRefreshing = false
        }
    }

    private fun handleUpdateAnswerResponse(
        result: String,
        appId: String,
        userId: String,
        saveAnswerJson: String
    ) {
        val reader = Json.parseToJsonElement(result)
        val status = reader.jsonObject["success"]?.jsonPrimitive?.int

        if (status == 1) {
            // The ids are parsed with toInt, so "12" becomes 12, and a non-numeric id throws
            // before anything is stored.
            appConfigRepository.insertAnswer(
                AnswerEntity(userId.toInt(), appId.toInt(), saveAnswerJson)
            )

            // The payloads are cleared only after success, so after a failed submission they stay
            // set and can be sent again.
            clearAnswers()
            _state.postValue(AppConfigState("update_answer_success", ""))
        } else {
            _state.postValue(AppConfigState("update_answer_error", reader.jsonObject["message"]!!.toString()))
        }
    }

    fun clearAnswers() {
        answerJson = null
        saveAnswerJson = null
    }

    private fun setAppConfig(config: JsonObject?) {
        if (config != null) {
            // Enables one JSON builder flag for decoding the config payload.
            val json = Json { ignoreUnknownKeys = true }
            // Keys that AppConfigData lacks are skipped, but a missing required field still
            // throws, which loadAppConfig reports as "Error".
            appConfigData = json.decodeFromJsonElement<AppConfigData>(config)
        }
    }

    /**
     * Each call starts its own coroutine and never cancels an earlier one, so overlapping requests
     * can post states in any order. All of them stop when viewModelScope is cancelled.
     */
    private fun launchInBackground(block: suspend () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            block()
        }
    }
}
