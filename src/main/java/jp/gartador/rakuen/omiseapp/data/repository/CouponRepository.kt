package jp.gartador.rakuen.omiseapp.data.repository

import android.content.Context
import app.coupon.CouponEvent
import app.settings.AppCommonData
import jp.gartador.rakuen.R
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponFavorite
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponPage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.http.HttpException
import org.json.JSONObject
import http.HttpRequest
import util.toFlag
import java.io.IOException
import java.util.concurrent.TimeoutException

class CouponRepository {

    inner class LoadCouponPageCoroutine(
        private val page: Int,
        private val tab: String,
        private val appContext: Context,
        private val appId: String,
        private val userId: String,
        private val coupon: CouponPage
    ) {
        /**
         * Emits LoadingEvent first, then exactly one ErrorEvent or one DataEvent with the total;
         * the shared CouponPage is mutated in place so later pages append to it.
         */
        suspend fun invokeFlow(fl: FlowCollector<CouponEvent?>) {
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
                    HttpRequest.HttpRequestBuilder().headers(headers).user(appContext, appId, userId).url(db_url)
                        .params(params).method("GET").build().method("api/v2coupon/my_coupon/list")
                val json = Json.parseToJsonElement(json_string)

                val response = json.jsonObject
                // Success requires "success" to be the integer 1; a missing field counts as
                // failure, while a non-integer value throws and reaches the catch.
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

                // A response without "data" leaves the page fields and list untouched, yet still
                // emits a DataEvent with the previous total.
                response["data"]?.let { data ->
                    val current_page =
                        data.jsonObject["current_page"]?.jsonPrimitive!!.int
                    val last_page =
                        data.jsonObject["last_page"]?.jsonPrimitive!!.int
                    val total_count =
                        data.jsonObject["total"]?.jsonPrimitive!!.int

                    val _coupon_array = data.jsonObject["data"]
                    val coupon_array = _coupon_array?.jsonArray
                    // The page counters are written before the list is merged, so they are already
                    // updated even if building the list fails afterwards.
                    with(coupon_page) {
                        currentPage = current_page
                        lastPage = last_page
                        total = total_count
                    }
                    val new_coupon_list = buildCouponList(coupon_array)

                    val _coupon_list = coupon_page.couponList
                    // A null or empty list is replaced outright by the new page, which may itself
                    // be null when the response has no inner "data" array.
                    if (_coupon_list.isNullOrEmpty())
                        coupon_page.couponList = new_coupon_list
                    else {
                        // Drop the trailing placeholder entry before appending the next page
                        if (_coupon_list[_coupon_list.size - 1] == null)
                            // Only a null tail is removed, so a last page that ends with a real
                            // entry keeps it and the new page is appended after it.
                            _coupon_list.removeAt(_coupon_list.size - 1)
                        new_coupon_list?.let { _coupon_list.addAll(it) }
                    }
                }

                fl.emit(CouponEvent.DataEvent(coupon_page.total))
            } catch (e: Exception) {
                // Every exception, including parse and null-assertion failures, ends as an
                // ErrorEvent with its message.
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

    inner class ToggleFavoriteCouponCoroutine(
        private val couponId: Int,
        private val isFavorite: Boolean,
        private val appContext: Context,
        private val appId: String,
        private val userId: String,
        private val itemPosition: Int
    ) {
        /**
         * Emits LoadingEvent first, then exactly one ErrorEvent or one DataEvent carrying the
         * coupon id, new state and list position.
         */
        suspend fun invokeFlow(fl: FlowCollector<CouponEvent?>) {
            try {
                fl.emit(CouponEvent.LoadingEvent())

                val db_url: String = AppCommonData.getInstance().getNewDbUrl()
                val headers = mapOf(Pair("content-type", "application/json; charset=utf-8"))

                val req_params = JSONObject()
                // The coupon id is sent as a string while the favorite flag goes through toFlag.
                req_params.put("user_v2coupon_id", couponId.toString())
                req_params.put("is_favorite", isFavorite.toFlag())

                val json_string =
                    HttpRequest.HttpRequestBuilder().headers(headers).user(appContext, appId, userId).url(db_url)
                        .body(req_params.toString()).method("PUT").build()
                        .path("api/v2coupon/my_coupon/favorite")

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

                // Runs only after the server reports success, so a rejected toggle never records
                // the id.
                addUsedCouponId(couponId)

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
}
