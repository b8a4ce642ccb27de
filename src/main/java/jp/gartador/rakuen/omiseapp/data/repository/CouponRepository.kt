/*
 * Fetches a user's coupons from an HTTP API, parses them and keeps track of their read state. Each
 * public load function returns a cold Flow of CouponEvent. The flow emits LoadingEvent first, then
 * either a DataEvent or an ErrorEvent, and exceptions become ErrorEvent messages. A response
 * counts as successful only when its "success" field is the integer 1. Coupon objects become
 * CouponData through buildCouponList or saveFirstCoupon, which read and write per-coupon read
 * marks through the optional couponStore; its isRefreshing flag decides whether fetched coupons
 * are marked read. List results are written into the caller's CouponPage in place, so callers read
 * that page after the DataEvent arrives.
 */
package jp.gartador.rakuen.omiseapp.data.repository

import android.content.Context
import app.coupon.CouponEvent
import app.settings.AppCommonData
import jp.gartador.rakuen.R
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponFavorite
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponPage
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponUse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.http.HttpException
import org.json.JSONObject
import app.storage.booleanToInt
import app.network.HttpRequest
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeoutException

/**
 * couponStore is optional; when it is null, the read-state handling and the selection-list
 * handling are skipped, and each CouponData keeps whatever read value its constructor gives it.
 */
class CouponRepository(var couponStore: CouponListManager? = null) {

    /**
     * A Set, so adding the same ID twice leaves it unchanged; it grows through addUsedCouponId,
     * which the favorite toggle calls after the server accepts the change.
     */
    private val usedCouponIds = MutableStateFlow<Set<Int>>(emptySet())
    private val couponListFlow = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Private mutable backing for loadingFlow; only clearLoading and toggleLoading change it, and
     * collectors see it through the read-only StateFlow below.
     */
    private val _loadingFlow = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = _loadingFlow

    /**
     * Device-local wall-clock time in a fixed, zero-padded 19-character pattern; CouponUseFlow
     * stores it as usedAt, so the value reflects the phone's clock, not the server's.
     */
    private fun currentDateTimeText(): String =
        LocalDateTime
            .now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /**
     * Returns null rather than an empty list for a null or empty array, so callers that assign the
     * result may end up with a null couponList. Elements are nullable because CouponPage lists can
     * hold null entries, which LoadCouponPageCoroutine strips before appending. With read = true
     * it also rebuilds selection.allCouponIdList, so that list ends up holding exactly this
     * response's IDs, in order.
     */
    private suspend fun buildCouponList(dataArray: JsonArray?, read: Boolean = false): MutableList<CouponData?>? {
        if (dataArray == null) return null
        if (dataArray.isEmpty()) return null

        val couponList = mutableListOf<CouponData?>()
        // ★ read 指定時は選択リストをリセット
        if (read) {
            couponStore?.let { store ->
                if (store.selection.allCouponIdList == null) {
                    // Created on demand so that the clear below and the add calls later in the
                    // loop always have a list to work on.
                    store.selection.allCouponIdList = mutableListOf<String>()
                }
                store.selection.allCouponIdList?.clear()
            }
        }
        // Each element must be a JSON object; jsonObject throws on anything else, and the
        // exception reaches the calling flow's catch block.
        for (i in 0 until dataArray.size) {
            val couponObj = dataArray[i].jsonObject
            // JSON null has content "null", so a literal null gives a Kotlin null here; a missing
            // key instead fails on !! and throws.
            val isDefaultImage =
                if (couponObj["is_default_image"]?.jsonPrimitive!!.content != "null"
                ) couponObj[
                    "is_default_image"
                ]?.jsonPrimitive!!.int else null
            val couponImageId =
                if (couponObj["coupon_image_id"]?.jsonPrimitive!!.content != "null"
                ) couponObj[
                    "coupon_image_id"
                ]?.jsonPrimitive!!.int else null
            val birthdayCouponImageId =
                if (couponObj["birthday_coupon_image_id"]?.jsonPrimitive!!.content != "null"
                ) couponObj[
                    "birthday_coupon_image_id"
                ]?.jsonPrimitive!!.int else null
            // Every key below must be present, or !! throws; .int throws on non-integer text and
            // .boolean on anything other than true or false. A JSON null in a text field is stored
            // as the string "null".
            val coupon = CouponData(
                id = couponObj["user_v2coupon_id"]?.jsonPrimitive!!.int,
                v2CouponId = couponObj["v2coupon_id"]?.jsonPrimitive!!.int,
                title = couponObj["title"]?.jsonPrimitive!!.content,
                category = couponObj["category"]?.jsonPrimitive!!.content,
                content = couponObj["content"]?.jsonPrimitive!!.content,
                requirement = couponObj["requirement"]?.jsonPrimitive!!.content,
                attention = couponObj["attention"]?.jsonPrimitive!!.content,
                isDefaultImage = isDefaultImage,
                couponTextColor = couponObj["coupon_text_color"]?.jsonPrimitive!!.content,
                couponBackgroundColor = couponObj["coupon_background_color"]?.jsonPrimitive!!.content,
                couponImageId = couponImageId,
                buttonTextColor = couponObj["button_text_color"]?.jsonPrimitive!!.content,
                buttonBackgroundColor = couponObj["button_background_color"]?.jsonPrimitive!!.content,
                birthdayCouponImageId = birthdayCouponImageId,
                expirationStartAt = couponObj["expiration_start_at"]?.jsonPrimitive!!.content,
                expirationEndAt = couponObj["expiration_end_at"]?.jsonPrimitive!!.content,
                isFavorite = couponObj["is_favorite"]?.jsonPrimitive!!.boolean,
                usedAt = couponObj["used_at"]?.jsonPrimitive!!.content,
                createdAt = couponObj["created_at"]?.jsonPrimitive!!.content,
                isUsable = couponObj["is_usable"]?.jsonPrimitive!!.boolean,
                couponCode = couponObj["coupon_code"]?.jsonPrimitive!!.content,
                barcode = couponObj["barcode"]?.jsonPrimitive!!.content,
            )
            // ★ 既読フラグの付与
            couponStore?.let { store ->
                val couponStore = store.couponStore ?: return@let
                // Read marks are keyed by the coupon ID as a string, the same form used for the
                // selection list.
                val id = coupon.id.toString()
                // While isRefreshing is true, every fetched coupon is recorded as read and flagged
                // read. Otherwise the flag only mirrors what the store already holds, and the
                // store is not written.
                val shouldMarkRead = store.isRefreshing

                if (shouldMarkRead) {
                    couponStore.markRead(id)
                    coupon.read = true               // ★「全件再取得」なら既読ON
                } else {
                    coupon.read = couponStore.isRead(id)  // ★ 保存済みの既読状態を反映
                }

                // Adds only on read = true calls; the IDs follow the order of the response array.
                if (read) store.selection.allCouponIdList?.add(coupon.id.toString())
            }

            couponList.add(coupon)
        }
        return couponList
    }


    /**
     * Parses only element 0, using the same field rules as buildCouponList. Unlike that method, it
     * never calls markRead and never touches the selection list; it only copies the stored read
     * state onto the coupon.
     */
    private suspend fun saveFirstCoupon(dataArray: JsonArray?): CouponData? {
        if (dataArray == null) return null
        if (dataArray.isEmpty()) return null
        if (dataArray.size <= 0) return null
        val couponObj = dataArray[0].jsonObject
        val isDefaultImage =
            if (couponObj["is_default_image"]?.jsonPrimitive!!.content != "null"
            ) couponObj[
                "is_default_image"
            ]?.jsonPrimitive!!.int else null
        val couponImageId =
            if (couponObj["coupon_image_id"]?.jsonPrimitive!!.content != "null") couponObj[
                "coupon_image_id"
            ]?.jsonPrimitive!!.int else null
        val birthdayCouponImageId =
            if (couponObj["birthday_coupon_image_id"]?.jsonPrimitive!!.content != "null"
            ) couponObj[
                "birthday_coupon_image_id"
            ]?.jsonPrimitive!!.int else null
        val coupon = CouponData(
            id = couponObj["user_v2coupon_id"]?.jsonPrimitive!!.int,
            v2CouponId = couponObj["v2coupon_id"]?.jsonPrimitive!!.int,
            title = couponObj["title"]?.jsonPrimitive!!.content,
            category = couponObj["category"]?.jsonPrimitive!!.content,
            content = couponObj["content"]?.jsonPrimitive!!.content,
            requirement = couponObj["requirement"]?.jsonPrimitive!!.content,
            attention = couponObj["attention"]?.jsonPrimitive!!.content,
            isDefaultImage = isDefaultImage,
            couponTextColor = couponObj["coupon_text_color"]?.jsonPrimitive!!.content,
            couponBackgroundColor = couponObj["coupon_background_color"]?.jsonPrimitive!!.content,
            couponImageId = couponImageId,
            buttonTextColor = couponObj["button_text_color"]?.jsonPrimitive!!.content,
            buttonBackgroundColor = couponObj["button_background_color"]?.jsonPrimitive!!.content,
            birthdayCouponImageId = birthdayCouponImageId,
            expirationStartAt = couponObj["expiration_start_at"]?.jsonPrimitive!!.content,
            expirationEndAt = couponObj["expiration_end_at"]?.jsonPrimitive!!.content,
            isFavorite = couponObj["is_favorite"]?.jsonPrimitive!!.boolean,
            usedAt = couponObj["used_at"]?.jsonPrimitive!!.content,
            createdAt = couponObj["created_at"]?.jsonPrimitive!!.content,
            isUsable = couponObj["is_usable"]?.jsonPrimitive!!.boolean,
            couponCode = couponObj["coupon_code"]?.jsonPrimitive!!.content,
            barcode = couponObj["barcode"]?.jsonPrimitive!!.content,
        )
        // ★ 既読状態の初期化
        val store = couponStore ?: return coupon
        // If either store level is missing, the coupon is returned with its default read value.
        val usedStore = store.couponStore ?: return coupon
        coupon.read = usedStore.isRead(coupon.id.toString())
        return coupon
    }


    // お誕生日クーポン
    fun birthdayCouponUrl(appContext: Context, appId: String, userId: String): String {
        // Sends a GET to api/v2coupon/birthday_coupon on newDbUrl with user auth and returns the
        // raw response body. A null response becomes an IOException, and because this is not
        // wrapped in a flow, every exception reaches the caller.
        val apiUrl = AppCommonData.getInstance().newDbUrl
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        return HttpRequest.HttpRequestBuilder()
            .headers(headers)
            .userAuth(appContext, appId, userId)
            .url(apiUrl)    // API URLを設定
            .method("GET")  // メソッドを設定
            .build()
            .execute("api/v2coupon/birthday_coupon") ?: throw IOException("no response")  // パス
    }



    fun postCouponUrl(appContext: Context, appId: String, userId: String): String {
        val apiUrl = AppCommonData.getInstance().baseUrl
        // The app ID is concatenated without encoding; for example, appId "12" gives
        // couponBaseRequest followed by "?apps_id=12" as the request path.
        val couponUrl = AppCommonData.getInstance().couponBaseRequest + "?apps_id=" + appId
        val apiRequest = AppCommonData.getInstance().userId
        val apiPass = AppCommonData.getInstance().userPass

        // Basic auth uses the shared credentials from AppCommonData, and user auth is layered on
        // top only for a non-empty userId. The raw response body is returned, and null becomes an
        // IOException.
        return HttpRequest.HttpRequestBuilder()
            .basicAuth(apiRequest, apiPass) //Basic認証
            .run {
                // run returns the builder in both branches, so the chain continues with or without
                // user auth.
                if (userId.isNotEmpty()) userAuth(appContext, appId, userId) else this
            }
            .url(apiUrl)    // API URLを設定
            .method("POST")  // メソッドを設定
            .build()
            .execute(couponUrl) ?: throw IOException("no response")
    }

    /**
     * Shared GET to the my_coupon/list endpoint for the two load-all flows. It returns the parsed
     * tree; a body that is not valid JSON throws from parseToJsonElement into the caller's catch
     * block.
     */
    private fun requestCouponPage(
        headers: Map<String, String>,
        appContext: Context,
        appId: String,
        userId: String,
        apiUrl: String,
        params: Map<String, Any>
    ): JsonElement {

        val response = HttpRequest.HttpRequestBuilder()
            .headers(headers)
            .userAuth(appContext, appId, userId)
            .url(apiUrl)
            .params(params)
            .method("GET")  // メソッドを設定
            .build()
            .execute("api/v2coupon/my_coupon/list") ?: throw IOException("no response")
        // Any JSON value parses here; callers then call jsonObject, which throws if the top level
        // is not an object.
        return Json.parseToJsonElement(response)
    }


    suspend fun loadCouponPage(
        appContext: Context,
        appId: String,
        userId: String,
        couponId: Int,
        isFavorite: Boolean,
        request: Int,
    ): Flow<CouponEvent> = flow {
        // Sends a favorite change rather than a page load; request is passed through as
        // itemPosition and comes back inside the CouponFavorite result.
        ToggleFavoriteCouponCoroutine(couponId, isFavorite, appContext, appId, userId, request).invokeFlow(this)
    }

    suspend fun loadCouponsFiltered(
        appContext: Context,
        appId: String,
        userId: String,
        target: String,
        currentPage: Int,
        coupon: CouponPage,
    ): Flow<CouponEvent> = flow {
        // Fetches one page of the given tab and appends it to coupon, as opposed to the load-all
        // functions, which replace the list.
        LoadCouponPageCoroutine(currentPage, target, appContext, appId, userId, coupon).invokeFlow(this)
    }


    suspend fun sendCouponRequest(
        appContext: Context,
        appId: String,
        userId: String,
        headers: Map<String, Any>
    ): Flow<CouponEvent> = flow {
        // The headers argument is sent as request params to the list endpoint. The flow yields the
        // first coupon, or an error when none is returned.
        CouponListFlow(appContext, appId, userId, headers, this@CouponRepository).startCollect(this)
    }

    suspend fun loadCouponById(
        appContext: Context,
        appId: String,
        userId: String,
        couponId: Int
    ): Flow<CouponEvent> = flow {
        // Marks the coupon as used on the server and yields a CouponUse built from the response.
        CouponUseFlow(couponId, appContext, appId, userId, this@CouponRepository).startCollect(this)
    }

    suspend fun loadBirthdayCoupon(
        appContext: Context,
        appId: String,
        userId: String
    ): Flow<CouponEvent> = flow {
        // Runs InstallRewardFlow, which POSTs to api/install/reward and yields an empty-string
        // DataEvent on success.
        InstallRewardFlow(appContext, appId, userId).startCollect(this)
    }

    /**
     * Uses two requests: the first asks for one item only to learn total, and the second asks for
     * per_page = total so that everything arrives as a single page. For example, total 37 leads to
     * page 1 with per_page 37. With total 0, per_page 0 is sent as-is, and an empty data array
     * leaves couponList null.
     */
    suspend fun loadAllCouponPages(
        appContext: Context,
        appId: String,
        userId: String,
        coupon: CouponPage,
    ): Flow<CouponEvent> = flow {
        try {
            emit(CouponEvent.LoadingEvent()) // まず Loading イベントを流す

            val apiUrl = AppCommonData.getInstance().newDbUrl
            val headers = mapOf("content-type" to "application/json; charset=utf-8")

            val firstJson = requestCouponPage(
                headers, appContext, appId, userId, apiUrl,
                mapOf("page" to 1, "per_page" to 1, "tab" to "all")
            )
            // Only the integer 1 counts as success; a missing field, or a missing data or total,
            // falls to false or 0.
            val firstSuccess =
                firstJson.jsonObject["success"]?.jsonPrimitive?.int == 1
            if (!firstSuccess) {
                val msg = appContext.getString(R.string.coupon_failed_to_retrieve_coupon_text)
                emit(CouponEvent.ErrorEvent(msg))
                return@flow
            }
            // total を取得
            val total = firstJson.jsonObject["data"]?.jsonObject
                ?.get("total")?.jsonPrimitive?.int ?: 0
            // Stored before the second request, so the store keeps this total even if the full
            // fetch fails.
            couponStore?.couponStore?.setTotal(total)
            // 全件取得
            val fullJson = requestCouponPage(
                headers, appContext, appId, userId, apiUrl,
                mapOf("page" to 1, "per_page" to total, "tab" to "all")
            )

            val fullSuccess =
                fullJson.jsonObject["success"]?.jsonPrimitive?.int == 1

            if (!fullSuccess) {
                val msg = appContext.getString(R.string.coupon_failed_to_retrieve_coupon_text)
                emit(CouponEvent.ErrorEvent(msg))
                return@flow
            }

            // ここで data を都度 CouponPage に反映
            val json = fullJson.jsonObject
            val dataObj = json["data"]
            if (dataObj != null) {
                // Both fields are required here; a missing one throws and is reported through the
                // catch block as an unexpected error.
                val currentPage = dataObj.jsonObject["current_page"]?.jsonPrimitive!!.int
                val lastPage = dataObj.jsonObject["last_page"]?.jsonPrimitive!!.int
                val dataArray =
                    dataObj.jsonObject["data"]?.jsonArray
                coupon.currentPage = currentPage
                coupon.lastPage = lastPage
                // The total from the first response is kept, not any total inside the second one.
                coupon.total = total

                val newList = buildCouponList(dataArray, true) // read = true で選択リストを更新

                // The old list object is emptied before being replaced, so any other holder of
                // that reference also sees it empty.
                coupon.couponList?.clear()
                coupon.couponList = newList
            }
            // 最後に「終了イベント」を流す
            emit(CouponEvent.DataEvent(coupon.total))

        } catch (e: Exception) {
            // Checked in order: the first matching type picks the message prefix, and anything
            // else, including JSON parse and !! failures, becomes "Unexpected error".
            val errorMessage = when (e) {
                is IOException -> "IO Exception: ${e.message}"
                is TimeoutException -> "Timeout Exception: ${e.message}"
                is HttpException -> "Http Exception: ${e.message}"
                else -> "Unexpected error: ${e.message}"
            }
            emit(CouponEvent.ErrorEvent(errorMessage))
        }

    }

    /**
     * Same two-step fetch as loadAllCouponPages, also with tab "all". The difference is that while
     * isRefreshing is set, the stored read marks are cleared before the lists are rebuilt.
     */
    suspend fun loadUsableCouponPages(
        appContext: Context,
        appId: String,
        userId: String,
        coupon: CouponPage,
    ): Flow<CouponEvent> = flow {
        try {
            emit(CouponEvent.LoadingEvent()) // まず Loading イベントを流す

            val apiUrl = AppCommonData.getInstance().newDbUrl
            val headers = mapOf("content-type" to "application/json; charset=utf-8")

            val firstJson = requestCouponPage(
                headers, appContext, appId, userId, apiUrl,
                mapOf("page" to 1, "per_page" to 1, "tab" to "all")
            )
            val firstSuccess =
                firstJson.jsonObject["success"]?.jsonPrimitive?.int == 1
            if (!firstSuccess) {
                val msg = appContext.getString(R.string.coupon_failed_to_retrieve_coupon_text)
                emit(CouponEvent.ErrorEvent(msg))
                return@flow
            }
            // total を取得
            val total = firstJson.jsonObject["data"]?.jsonObject
                ?.get("total")?.jsonPrimitive?.int ?: 0
            // 更新復帰タイミングであれば、保存されている既読リストをクリア
            if (couponStore?.isRefreshing == true) {
                // Runs before setTotal and before buildCouponList. Because isRefreshing is still
                // true, buildCouponList then calls markRead for every fetched ID, so the marks
                // come only from this response.
                couponStore?.couponStore?.clearAll()
            }
            couponStore?.couponStore?.setTotal(total)
            // 全件取得
            val fullJson = requestCouponPage(
                headers, appContext, appId, userId, apiUrl,
                mapOf("page" to 1, "per_page" to total, "tab" to "all")
            )


            val fullSuccess =
                fullJson.jsonObject["success"]?.jsonPrimitive?.int == 1

            if (!fullSuccess) {
                val msg = appContext.getString(R.string.coupon_failed_to_retrieve_coupon_text)
                emit(CouponEvent.ErrorEvent(msg))
                return@flow
            }

            // ここで data を都度 CouponPage に反映
            val json = fullJson.jsonObject
            val dataObj = json["data"]
            if (dataObj != null) {
                val currentPage = dataObj.jsonObject["current_page"]?.jsonPrimitive!!.int
                val lastPage = dataObj.jsonObject["last_page"]?.jsonPrimitive!!.int
                val dataArray =
                    dataObj.jsonObject["data"]?.jsonArray
                coupon.currentPage = currentPage
                coupon.lastPage = lastPage
                coupon.total = total

                // read = true rebuilds selection.allCouponIdList from this full response.
                val newList = buildCouponList(dataArray, true)
                coupon.couponList?.clear()
                coupon.couponList = newList
            }
            // 最後に「終了イベント」を流す
            emit(CouponEvent.DataEvent(coupon.total))

        } catch (e: Exception) {
            val errorMessage = when (e) {
                is IOException -> "IO Exception: ${e.message}"
                is TimeoutException -> "Timeout Exception: ${e.message}"
                is HttpException -> "Http Exception: ${e.message}"
                else -> "Unexpected error: ${e.message}"
            }
            emit(CouponEvent.ErrorEvent(errorMessage))
        }

    }

    /**
     * Sets false whatever the current value is; use it to recover from unbalanced toggleLoading
     * calls.
     */
    suspend fun clearLoading() {
        _loadingFlow.update { false }
    }

    suspend fun toggleLoading() {
        // Flips the value, so two toggles cancel out; calls must come in pairs for the flag to
        // match real work.
        _loadingFlow.update { !it }
    }

    suspend fun addUsedCouponId(couponId: Int) {
        // update retries its lambda under contention, so concurrent adds are not lost.
        usedCouponIds.update { it + couponId }
    }


    /**
     * Inner, so it can call the outer buildCouponList. It sends page and tab with no per_page, so
     * the page size is whatever the server defaults to, and it appends that page to the caller's
     * CouponPage.
     */
    inner class LoadCouponPageCoroutine(
        private val page: Int,
        private val tab: String,
        private val appContext: Context,
        private val appId: String,
        private val userId: String,
        private val coupon: CouponPage
    ) {
        suspend fun invokeFlow(fl: FlowCollector<CouponEvent>) {
            val coupon_page = coupon
            try {
                fl.emit(CouponEvent.LoadingEvent())
                val db_url: String = AppCommonData.getInstance().getNewDbUrl()
                val headers =
                    mapOf(Pair("content-type", "application/json; charset=utf-8"))

                val params = mapOf(
                    Pair("page", page),
                    Pair("tab", tab),
                )

                val json_string =
                    HttpRequest.HttpRequestBuilder().headers(headers).userAuth(appContext, appId, userId).url(db_url)
                        .params(params).method("GET").build().execute("api/v2coupon/my_coupon/list") ?: throw IOException("no response")
                val json = Json.parseToJsonElement(json_string)

                val response = json.jsonObject
                // A missing field gives false; a value present but not parseable as an integer
                // makes jsonPrimitive or int throw, which the catch below reports.
                val isValidSuccess = response["success"]?.let {
                    it.jsonPrimitive?.let { prim ->
                        prim.int == 1
                    }
                } ?: false
                if (!isValidSuccess) {
                    // ❌ Handle the case where success field is missing, not a primitive, or invalid
                    val error_msg = appContext.getString(R.string.coupon_failed_to_retrieve_coupon_text)
                    fl.emit(CouponEvent.ErrorEvent(error_msg))
                    return
                }

                // When data is absent the page is left untouched, but DataEvent is still emitted
                // with the existing total.
                response["data"]?.let { data ->
                    val current_page =
                        data.jsonObject["current_page"]?.jsonPrimitive!!.int
                    val last_page =
                        data.jsonObject["last_page"]?.jsonPrimitive!!.int
                    // Unlike the load-all flows, total is taken from this same response and is
                    // required.
                    val total_count =
                        data.jsonObject["total"]?.jsonPrimitive!!.int

                    val _coupon_array = data.jsonObject["data"]
                    val coupon_array = _coupon_array?.jsonArray
                    with(coupon_page) {
                        currentPage = current_page
                        lastPage = last_page
                        total = total_count
                    }
                    // read defaults to false, so the selection list is left alone during paging.
                    val new_coupon_list = buildCouponList(coupon_array)

                    val _coupon_list = coupon_page.couponList
                    // An empty or null list is replaced outright. Otherwise a trailing null entry
                    // is dropped and the new items are appended: for example, [c1, c2, null] plus
                    // page [c3, c4] gives [c1, c2, c3, c4].
                    if (_coupon_list.isNullOrEmpty())
                        coupon_page.couponList = new_coupon_list
                    else {
                        // Drop the trailing placeholder entry before appending the next page
                        if (_coupon_list[_coupon_list.size - 1] == null)
                            _coupon_list.removeAt(_coupon_list.size - 1)
                        // An empty page makes buildCouponList return null, so nothing is appended,
                        // though the trailing null has already been removed.
                        new_coupon_list?.let { _coupon_list.addAll(it) }
                    }
                }

                fl.emit(CouponEvent.DataEvent(coupon_page.total))
            } catch (e: Exception) {
                val error_text = when (e) {
                    is IOException -> "IO Exception: ${e.message}"
                    is TimeoutException -> "Timeout Exception: ${e.message}"
                    is HttpException -> "Http Exception: ${e.message}"
                    else -> "Unexpected error: ${e.message}"
                }
                fl.emit(CouponEvent.ErrorEvent(error_text))
            }
        }
    }

    /**
     * Sends the new favorite state as a JSON body in a PUT; the coupon ID goes in as a string, and
     * the boolean is converted by booleanToInt.
     */
    inner class ToggleFavoriteCouponCoroutine(
        private val couponId: Int,
        private val isFavorite: Boolean,
        private val appContext: Context,
        private val appId: String,
        private val userId: String,
        private val itemPosition: Int
    ) {
        suspend fun invokeFlow(fl: FlowCollector<CouponEvent>) {
            try {
                fl.emit(CouponEvent.LoadingEvent())

                val db_url: String = AppCommonData.getInstance().getNewDbUrl()
                val headers = mapOf(Pair("content-type", "application/json; charset=utf-8"))

                val req_params = JSONObject()
                req_params.put("user_v2coupon_id", couponId.toString())
                req_params.put("is_favorite", booleanToInt(isFavorite))

                val json_string =
                    HttpRequest.HttpRequestBuilder().headers(headers).userAuth(appContext, appId, userId).url(db_url)
                        .jsonBody(req_params.toString()).method("PUT").build()
                        .execute("api/v2coupon/my_coupon/favorite") ?: throw IOException("no response")

                val json = Json.parseToJsonElement(json_string)
                val response = json.jsonObject
                val isValidSuccess = response["success"]?.let {
                    it.jsonPrimitive?.let { prim ->
                        prim.int == 1
                    }
                } ?: false
                if (!isValidSuccess) {
                    // ❌ Handle the case where success field is missing, not a primitive, or invalid
                    val error_msg = appContext.getString(R.string.coupon_failed_to_favorite_coupon_text)
                    fl.emit(CouponEvent.ErrorEvent(error_msg))
                    return
                }

                // Runs only after a successful response, so usedCouponIds holds only IDs whose
                // change the server accepted.
                addUsedCouponId(couponId)

                // itemPosition is returned untouched alongside the ID and the requested state, so
                // the receiver can locate the affected entry.
                val request_result = CouponFavorite(couponId, isFavorite, itemPosition)
                fl.emit(CouponEvent.DataEvent(request_result))
            } catch (e: IOException) {
                fl.emit(CouponEvent.ErrorEvent("IO Exception: ${e.message}"))
            } catch (e: TimeoutException) {
                fl.emit(CouponEvent.ErrorEvent("Timeout Exception: ${e.message}"))
            } catch (e: HttpException) {
                fl.emit(CouponEvent.ErrorEvent("Http Exception: ${e.message}"))
            }
        }
    }

    // region CouponListFlowクラス
    /**
     * 現在利用可能なクーポンを取得
     */
    class CouponListFlow(
        private val appContext: Context,
        private val appId: String,
        private val userId: String,
        private val parameters: Map<String, Any>,
        private val repository: CouponRepository
    ) {
        // 現在利用可能なクーポンを取得
        suspend fun startCollect(collector: FlowCollector<CouponEvent>) {
            // A nested class rather than an inner one, so it reaches the outer instance's private
            // saveFirstCoupon through the repository argument.
            try {
                collector.emit(CouponEvent.LoadingEvent())

                val newDbUrl = AppCommonData.getInstance().newDbUrl

                // リクエストヘッダーを設定
                val headers = mapOf("content-type" to "application/json; charset=utf-8")

                // リクエストハンドラー（Build実行しない）
                val handler = HttpRequest
                    .HttpRequestBuilder()
                    .headers(headers)
                    .userAuth(appContext, appId, userId)

                val request = handler
                    .url(newDbUrl)
                    .params(parameters)
                    .method("GET")
                    .build()
                    .execute("api/v2coupon/my_coupon/list") ?: throw IOException("no response")

                val json = Json.parseToJsonElement(request)
                val jsonData = json.jsonObject

                // JsonObject implements Map<String, JsonElement>, so these casts succeed; success
                // still requires the integer 1.
                val isSucceed = ((jsonData as Map<*, *>)["success"]?.let {
                    (
                        it as JsonElement
                    ).jsonPrimitive
                })?.let { it.int } == 1
                if (!isSucceed) {
                    collector.emit(CouponEvent.ErrorEvent(appContext.getString(R.string.coupon_failed_to_retrieve_coupon_text)))
                    return
                }

                // The payload nests twice: data.data holds the coupon array.
                val data = (json.jsonObject as Map<*, *>)["data"] as JsonElement?
                var firstItem: Any? = null
                if (data != null) {
                    val dataList = ((data.jsonObject as Map<*, *>)["data"] as JsonElement?)
                        ?.let { it.jsonArray }
                    // Only the first array element is parsed; the remaining coupons are ignored.
                    firstItem = repository.saveFirstCoupon(dataList)
                }

                // 使用可能なクーポンが存在しない場合
                firstItem?.let { collector.emit(CouponEvent.DataEvent(it)) }
                    ?: run {
                        collector.emit(
                            CouponEvent.ErrorEvent(
                                appContext.getString(
                                    R.string.coupon_no_applicable_coupons_text
                                )
                            )
                        )
                    }
            } catch (e: Exception) {
                // 例外処理
                val errorMessage = when (e) {
                    is IOException -> "IO Exception: ${e.message}"
                    is TimeoutException -> "Timeout Exception: ${e.message}"
                    is HttpException -> "Http Exception: ${e.message}"
                    else -> "Unexpected error: ${e.message}"
                }
                collector.emit(CouponEvent.ErrorEvent(errorMessage))
            }
        }
    }
    // endregion


    // region CouponUseFlowクラス
    /**
     * クーポンを使用
     */
    class CouponUseFlow(
        private val couponId: Int,
        private val appContext: Context,
        private val appId: String,
        private val userId: String,
        private val repository: CouponRepository
    ) {
        // クーポンを使用
        suspend fun startCollect(collector: FlowCollector<CouponEvent>) {
            // IO, Timeout and HttpException get their own messages; any other exception is
            // reported as an unexpected error.
            try {
                // A user_v2coupon_id key is placed in the PUT body; the ID is sent as a string,
                // matching the favorite request.
                collector.emit(CouponEvent.LoadingEvent())

                val newDbUrl = AppCommonData.getInstance().newDbUrl

                // リクエストヘッダーを設定
                val headers = mapOf("content-type" to "application/json; charset=utf-8")

                // リクエストパラメーターを設定
                val parameters =
                    JSONObject().apply { put("user_v2coupon_id", couponId.toString()) }

                // リクエストハンドラー（Build実行しない）
                val handler = HttpRequest
                    .HttpRequestBuilder()
                    .headers(headers)
                    .userAuth(appContext, appId, userId)

                val request = handler
                    .url(newDbUrl)
                    .jsonBody(parameters.toString())
                    .method("PUT")
                    .build()
                    .execute("api/v2coupon/my_coupon/use") ?: throw IOException("no response")

                val json = Json.parseToJsonElement(request)
                // Only the integer 1 counts; otherwise the failed-to-use string resource is
                // emitted.
                val isSucceed = ((json.jsonObject as Map<*, *>)["success"]?.let {
                    (
                        it as JsonElement
                    ).jsonPrimitive
                })?.let { it.int } == 1
                if (isSucceed) {
                    val dataMap = (json.jsonObject as Map<*, *>)["data"]?.let {
                        (it as JsonElement).jsonObject as Map<*, *>
                    }
                    // Fields are filled only when data is present; without it, the emitted
                    // CouponUse keeps the defaults set by CouponUse().
                    val coupon = CouponUse().apply {
                        dataMap?.let {
                            // is_valid is required once data exists; a missing key throws on !!
                            // and ends in the generic Exception handler.
                            val value =
                                (it["is_valid"] as JsonElement?)?.let { element -> element.jsonPrimitive }!!
                            // Equivalent to value.boolean; text other than true or false throws.
                            isValid = if (value.boolean) true else false
                            userV2CouponId = couponId
                            // Timestamp comes from the device, taken when the response is handled,
                            // not from the server.
                            usedAt = repository.currentDateTimeText()
                        }
                    }
                    collector.emit(CouponEvent.DataEvent(coupon))
                } else {
                    collector.emit(CouponEvent.ErrorEvent(appContext.getString(R.string.coupon_failed_to_use_coupon_text)))
                }
            } catch (e: IOException) {
                collector.emit(CouponEvent.ErrorEvent("IO Exception: ${e.message}"))
            } catch (e: TimeoutException) {
                collector.emit(CouponEvent.ErrorEvent("Timeout Exception: ${e.message}"))
            } catch (e: HttpException) {
                collector.emit(CouponEvent.ErrorEvent("Http Exception: ${e.message}"))
            } catch (e: Exception) {
                collector.emit(CouponEvent.ErrorEvent("Unexpected error: ${e.message}"))
            }
        }
    }
    // endregion

    // region InstallRewardFlowクラス
    /**
     * インストール時の報酬を獲得
     * クエリパラメータ：なし
     * ボディ：なし
     */
    class InstallRewardFlow(
        private val appContext: Context,
        private val appId:String,
        private val userId:String,
    ){
        /**
         * The POST has no body or params; success yields a DataEvent carrying an empty string, and
         * failure yields a fixed English message rather than a string resource.
         */
        suspend fun startCollect(collector: FlowCollector<CouponEvent>) {
            try {
                collector.emit(CouponEvent.LoadingEvent())

                val newDbUrl = AppCommonData.getInstance().newDbUrl

                // リクエストヘッダーを設定
                val headers = mapOf("content-type" to "application/json; charset=utf-8")

                // リクエストハンドラー（Build実行しない）
                val handler = HttpRequest
                    .HttpRequestBuilder()
                    .headers(headers)
                    .userAuth(appContext, appId, userId)
                val request = handler.url(newDbUrl)
                    .method("POST")
                    .build()
                    .execute("api/install/reward") ?: throw IOException("no response")
                val json = Json.parseToJsonElement(request)
                val isSucceed = ((json.jsonObject as Map<*, *>)["success"]?.let {
                    (
                        it as JsonElement
                    ).jsonPrimitive
                })
                    ?.let { it.int } == 1

                // Success is again judged only by "success" equal to 1; no other response field is
                // read.
                if (isSucceed) {
                    collector.emit(CouponEvent.DataEvent(""))
                } else {
                    collector.emit(CouponEvent.ErrorEvent("error install reward"))
                }
            } catch (e: IOException) {
                // As in the favorite toggle, only these three exception types are turned into
                // ErrorEvent here.
                collector.emit(CouponEvent.ErrorEvent("IO Exception: ${e.message}"))
            } catch (e: TimeoutException) {
                collector.emit(CouponEvent.ErrorEvent("Timeout Exception: ${e.message}"))
            } catch (e: HttpException) {
                collector.emit(CouponEvent.ErrorEvent("Http Exception: ${e.message}"))
            }
        }
    }

    // endregion
}
