package jp.gartador.rakuen.omiseapp.data.repository

import android.content.Context
import app.coupon.CouponEvent
import app.settings.AppCommonData
import jp.gartador.rakuen.R
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponData
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponListManager
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponPage
import kotlinx.coroutines.flow.Flow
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
import network.HttpRequest
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeoutException

class CouponRepository(var couponStore: CouponListManager? = null) {

    private val usedCouponIds = MutableStateFlow<Set<Int>>(emptySet())
    private val couponListFlow = MutableStateFlow<Set<Int>>(emptySet())
    private val _loadingFlow = MutableStateFlow(false)
    val loadingFlow: StateFlow<Boolean> = _loadingFlow

    private fun currentDateTimeText(): String =
        LocalDateTime
            .now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /**
     * Returns null rather than an empty list for a null or empty array, and then leaves selection
     * untouched even when read is true.
     */
    private suspend fun buildCouponList(dataArray: JsonArray?, read: Boolean = false): MutableList<CouponData>? {
        if (dataArray == null) return null
        if (dataArray.isEmpty()) return null

        val couponList = mutableListOf<CouponData>()
        // ★ read 指定時は選択リストをリセット
        if (read) {
            couponStore?.let { store ->
                if (store.selection.value == null) {
                    store.selection.value = mutableListOf<String>()
                }
                store.selection.value?.clear()
            }
        }
        for (i in 0 until dataArray.size) {
            val couponObj = dataArray[i].jsonObject
            // A JSON null arrives as a primitive whose content is the text "null", so that text is
            // checked before reading an Int; a key that is missing entirely makes the !! throw
            // instead.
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
            // Every other key must be present, and any id or flag must parse as Int or Boolean, or
            // this throws; in loadAllCouponPages and loadUsableCouponPages that exception becomes
            // an ErrorEvent.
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
                val id = coupon.id.toString()
                val shouldMarkRead = store.isRefreshing

                // When the store is refreshing, every coupon in the response is written back as
                // read; otherwise the saved read state is only looked up and nothing is stored.
                if (shouldMarkRead) {
                    couponStore.markRead(id)
                    coupon.read = true               // ★「全件再取得」なら既読ON
                } else {
                    coupon.read = couponStore.isRead(id)  // ★ 保存済みの既読状態を反映
                }

                // Selection is filled with ids as strings, one per coupon, in response order; with
                // read = true it was emptied first, so it ends up matching exactly this response.
                if (read) store.selection.value?.add(coupon.id.toString())
            }

            couponList.add(coupon)
        }
        return couponList
    }


    /**
     * Builds only the first element of the array, with the same field rules as buildCouponList,
     * and only reads the saved read flag without ever marking it.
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
        val usedStore = store.couponStore ?: return coupon
        // Read state is keyed by the id converted to a string, the same key buildCouponList uses.
        coupon.read = usedStore.isRead(coupon.id.toString())
        return coupon
    }


    // お誕生日クーポン
    fun birthdayCouponUrl(appContext: Context, appId: String, userId: String): String {
        val apiUrl = AppCommonData.getInstance().newDbUrl
        val headers = mapOf("content-type" to "application/json; charset=utf-8")

        return HttpRequest.HttpRequestBuilder()
            .headers(headers)
            .setUser(appContext, appId, userId)
            .url(apiUrl)    // API URLを設定
            .method("GET")  // メソッドを設定
            .build()
            .path("api/v2coupon/birthday_coupon")  // パス
    }



    fun postCouponUrl(appContext: Context, appId: String, userId: String): String {
        val apiUrl = AppCommonData.getInstance().baseUrl
        // The apps_id query is added by plain concatenation, so appId is not URL-encoded here.
        val couponUrl = AppCommonData.getInstance().couponBaseRequest + "?apps_id=" + appId
        val apiRequest = AppCommonData.getInstance().userId
        val apiPass = AppCommonData.getInstance().userPass

        return HttpRequest.HttpRequestBuilder()
            .basicAuth(apiRequest, apiPass) //Basic認証
            .run {
                // setUser is applied only when a user id is given; an empty id sends the request
                // with Basic auth alone.
                if (userId.isNotEmpty()) setUser(appContext, appId, userId) else this
            }
            .url(apiUrl)    // API URLを設定
            .method("POST")  // メソッドを設定
            .build()
            .query(couponUrl)
    }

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
            .setUser(appContext, appId, userId)
            .url(apiUrl)
            .params(params)
            .method("GET")  // メソッドを設定
            .build()
            .path("api/v2coupon/my_coupon/list")
        // Throws if the response is not valid JSON; callers catch that as an unexpected error.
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
    }

    suspend fun loadCouponsFiltered(
        appContext: Context,
        appId: String,
        userId: String,
        target: String,
        currentPage: Int,
        coupon: CouponPage,
    ): Flow<CouponEvent> = flow {
    }


    suspend fun sendCouponRequest(
        appContext: Context,
        appId: String,
        userId: String,
        headers: Map<String, Any>
    ): Flow<CouponEvent> = flow {
    }

    suspend fun loadCouponById(
        appContext: Context,
        appId: String,
        userId: String,
        couponId: Int
    ): Flow<CouponEvent> = flow {
    }

    suspend fun loadBirthdayCoupon(
        appContext: Context,
        appId: String,
        userId: String
    ): Flow<CouponEvent> = flow {
    }

    /**
     * Emits LoadingEvent first, then either one ErrorEvent or one DataEvent carrying coupon.total;
     * every failure, thrown or signalled by "success", ends as an ErrorEvent.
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
            // The first request asks for one item per page only to learn "total"; if "data" or
            // "total" is absent, total falls back to 0 and the second request then asks for
            // per_page 0.
            val firstSuccess =
                firstJson.jsonObject["success"]?.jsonPrimitive?.int == 1
            // Any "success" value other than 1, including a missing one, is treated as failure and
            // stops the flow before anything is stored.
            if (!firstSuccess) {
                val msg = appContext.getString(R.string.coupon_failed_to_retrieve_coupon_text)
                emit(CouponEvent.ErrorEvent(msg))
                return@flow
            }
            // total を取得
            val total = firstJson.jsonObject["data"]?.jsonObject
                ?.get("total")?.jsonPrimitive?.int ?: 0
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
            // If "data" is missing, coupon keeps its previous page values and list, yet a
            // DataEvent is still emitted.
            if (dataObj != null) {
                val currentPage = dataObj.jsonObject["current_page"]?.jsonPrimitive!!.int
                val lastPage = dataObj.jsonObject["last_page"]?.jsonPrimitive!!.int
                val dataArray =
                    dataObj.jsonObject["data"]?.jsonArray
                coupon.currentPage = currentPage
                coupon.lastPage = lastPage
                // coupon.total is taken from the first request, not from the second response.
                coupon.total = total

                val newList = buildCouponList(dataArray, true) // read = true で選択リストを更新

                // The old list is cleared before being replaced, so other holders of that same
                // list object also see it emptied; newList may be null when the response has no
                // coupons.
                coupon.couponList?.clear()
                coupon.couponList = newList
            }
            // 最後に「終了イベント」を流す
            emit(CouponEvent.DataEvent(coupon.total))

        } catch (e: Exception) {
            // IOException is matched before the others, so any of its subclasses gets the IO
            // message.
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
     * Same two-request sequence as loadAllCouponPages and also requests tab "all"; the difference
     * is that stored read flags are cleared first when refreshing.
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
            // The same rules as the all-coupons path apply here: a missing "data" leaves coupon
            // unchanged but still reports DataEvent.
            if (dataObj != null) {
                val currentPage = dataObj.jsonObject["current_page"]?.jsonPrimitive!!.int
                val lastPage = dataObj.jsonObject["last_page"]?.jsonPrimitive!!.int
                val dataArray =
                    dataObj.jsonObject["data"]?.jsonArray
                coupon.currentPage = currentPage
                coupon.lastPage = lastPage
                coupon.total = total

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

    suspend fun clearLoading() {
        _loadingFlow.update { false }
    }

    /**
     * Flips the current value atomically, so two calls bring it back to where it started.
     */
    suspend fun toggleLoading() {
        _loadingFlow.update { !it }
    }

    suspend fun addUsedCouponId(couponId: Int) {
        // Held as a set, so adding an id already present changes nothing.
        usedCouponIds.update { it + couponId }
    }

}
