package jp.gartador.rakuen.omiseapp.data.repository

import android.content.Context
import app.coupon.CouponEvent
import app.settings.AppCommonData
import json.JsonElement
import json.JsonParser
import json.JsonUtils
import jp.gartador.rakuen.R
import jp.gartador.rakuen.omiseapp.data.model.coupon.CouponUse
import kotlinx.coroutines.flow.FlowCollector
import org.apache.http.HttpException
import org.json.JSONObject
import network.HttpRequest
import java.io.IOException
import java.util.concurrent.TimeoutException

class CouponRepository {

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
            // Any exception, including a failed cast on an unexpected response shape, is turned
            // into a single ErrorEvent rather than thrown to the collector.
            try {
                // Loading is emitted before the network call so the UI can show progress while the
                // request blocks.
                collector.emit(CouponEvent.LoadingEvent())

                val newDbUrl = AppCommonData.getInstance().newDbUrl

                // リクエストヘッダーを設定
                val headers = mapOf("content-type" to "application/json; charset=utf-8")

                // リクエストハンドラー（Build実行しない）
                val handler = HttpRequest
                    .HttpRequestBuilder()
                    .setHeaders(headers)
                    .setUser(appContext, appId, userId)

                // GET sends the parameters as a query string, and the path is resolved against the
                // newDbUrl base.
                val request = handler
                    .setBaseUrl(newDbUrl)
                    .setParameters(parameters)
                    .setMethod("GET")
                    .build()
                    .executeQuery("api/v2coupon/my_coupon/list")

                val json = JsonParser.Default.parse(request)
                val jsonData = JsonUtils.jsonObject(json)

                // Success only when "success" reads as the integer 1. A missing field gives null,
                // and null == 1 is false, so it counts as a failure.
                val isSucceed = ((jsonData as Map<*, *>)["success"]?.let {
                    JsonUtils.jsonPrimitive(
                        it as JsonElement
                    )
                })?.let { JsonUtils.intValue(it) } == 1
                // Returning here means no data is parsed and exactly one error event follows the
                // loading event.
                if (!isSucceed) {
                    collector.emit(CouponEvent.ErrorEvent(appContext.getString(R.string.coupon_failed_to_retrieve_coupon_text)))
                    return
                }

                // The coupon list is nested twice: top-level "data", then its own "data" array.
                val data = (JsonUtils.jsonObject(json) as Map<*, *>)["data"] as JsonElement?
                var firstItem: Any? = null
                if (data != null) {
                    val dataList = ((JsonUtils.jsonObject(data) as Map<*, *>)["data"] as JsonElement?)
                        ?.let { JsonUtils.jsonArray(it) }
                    // If no first coupon is found, firstItem stays null and the "no applicable
                    // coupons" message is emitted below.
                    firstItem = repository.fetchFirstCouponAndSave(dataList)
                }

                // 使用可能なクーポンが存在しない場合
                firstItem?.let { collector.emit(CouponEvent.DataEvent(it)) }
                    ?: run {
                        // Reached when "data" is absent or holds no usable coupon, not only when
                        // the list is empty.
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
                // The message prefix names the exception type, for example "IO Exception:
                // <message>".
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
            // Only IO, Timeout and HttpException are caught here. Any other exception propagates
            // to the caller of startCollect.
            try {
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
                    .setHeaders(headers)
                    .setUser(appContext, appId, userId)

                // The JSON body is sent with PUT through execute, unlike the list flow's
                // executeQuery.
                val request = handler
                    .setBaseUrl(newDbUrl)
                    .setBody(parameters.toString())
                    .setMethod("PUT")
                    .build()
                    .execute("api/v2coupon/my_coupon/use")

                val json = JsonParser.Default.parse(request)
                val isSucceed = ((JsonUtils.jsonObject(json) as Map<*, *>)["success"]?.let {
                    JsonUtils.jsonPrimitive(
                        it as JsonElement
                    )
                })?.let { JsonUtils.intValue(it) } == 1
                if (isSucceed) {
                    val dataMap = (JsonUtils.jsonObject(json) as Map<*, *>)["data"]?.let {
                        JsonUtils.jsonObject(it as JsonElement) as Map<*, *>
                    }
                    // When "data" is absent, a CouponUse with its default field values is still
                    // emitted as success.
                    val coupon = CouponUse().apply {
                        dataMap?.let {
                            val value =
                                (it["is_valid"] as JsonElement?)?.let { element -> JsonUtils.jsonPrimitive(element) }!!
                            isValid = if (JsonUtils.booleanValue(value)) true else false
                            userV2CouponId = couponId
                            // usedAt is produced on the device by the repository, not taken from
                            // the server response.
                            usedAt = repository.getCurrentDateTimeText()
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
        suspend fun startCollect(collector: FlowCollector<CouponEvent>) {
            try {
                collector.emit(CouponEvent.LoadingEvent())

                val newDbUrl = AppCommonData.getInstance().newDbUrl

                // リクエストヘッダーを設定
                val headers = mapOf("content-type" to "application/json; charset=utf-8")

                // リクエストハンドラー（Build実行しない）
                val handler = HttpRequest
                    .HttpRequestBuilder()
                    .setHeaders(headers)
                    .setUser(appContext, appId, userId)
                // This POST carries neither a body nor query parameters; the user is identified
                // only through setUser.
                val request = handler.setBaseUrl(newDbUrl)
                    .setMethod("POST")
                    .build()
                    .execute("api/install/reward")
                val json = JsonParser.Default.parse(request)
                val isSucceed = ((JsonUtils.jsonObject(json) as Map<*, *>)["success"]?.let {
                    JsonUtils.jsonPrimitive(
                        it as JsonElement
                    )
                })
                    ?.let { JsonUtils.intValue(it) } == 1

                if (isSucceed) {
                    // The payload is an empty string; collectors should rely only on the event
                    // type.
                    collector.emit(CouponEvent.DataEvent(""))
                } else {
                    collector.emit(CouponEvent.ErrorEvent("error install reward"))
                }
            } catch (e: IOException) {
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
