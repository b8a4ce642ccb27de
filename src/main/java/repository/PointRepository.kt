/*
 * Exposes the point endpoints as one process-wide object whose suspend functions forward their
 * arguments unchanged to the Retrofit service and return its ApiResult without caching, retrying
 * or catching anything. History has two entry points: one without a page for the first page, and
 * one taking a page number for the rest. The second type argument of ApiResponse differs by
 * endpoint: the history calls carry a DataHistoryResponse of links, the balance call a Link, and
 * all others leave it as Any.
 */
package repository

import api.PointApi
import api2.ApiResult
import api2.RetrofitProvider
import jp.gartador.rakuen.data.model.ApiResponse
import jp.gartador.rakuen.data.model.DataBalance
import jp.gartador.rakuen.data.model.DataHistoryResponse
import jp.gartador.rakuen.data.model.DataPointBirthday
import jp.gartador.rakuen.data.model.DataPointQr
import jp.gartador.rakuen.data.model.DataPointStartup
import jp.gartador.rakuen.data.model.DataPointUsageInfo
import jp.gartador.rakuen.data.model.DataStartupPoint
import jp.gartador.rakuen.data.model.HomePointResponse
import jp.gartador.rakuen.data.model.Link
import jp.gartador.rakuen.data.model.PointHistoryResponse

/**
 * The point API (api.PointApi) as suspend calls; each returns the ApiResult that the call
 * adapter wraps the response in.
 */
object PointRepository {

    /**
     * Each call goes through this service, which is built on first use instead of at object load.
     * Kotlin's default lazy is synchronized, so coroutines that hit it together on first use still
     * share one instance. It is created apart from the stamp rally service, each from its own
     * create call.
     */
    private val api: PointApi by lazy { RetrofitProvider.getApi().create(PointApi::class.java) }

    /** GET api/point/home: balance, rank and the member's card numbers. */
    suspend fun fetchHomePoint(): ApiResult<ApiResponse<HomePointResponse, Any>> =
        api.getHomePoint()

    /** GET api/point/history, first page. */
    suspend fun fetchPointHistory(): ApiResult<ApiResponse<PointHistoryResponse, DataHistoryResponse<List<Link>>>> =
        api.getHistory()

    /** GET api/point/history?page= */
    suspend fun getPointHistory(page: Int): ApiResult<ApiResponse<PointHistoryResponse, DataHistoryResponse<List<Link>>>> =
        api.getHistoryPage(page)

    /** GET api/point/balance */
    suspend fun fetchBalance(): ApiResult<ApiResponse<DataBalance, Link>> =
        api.getBalance()

    /** GET api/point/usage_info: checks a use of [pointInput] points on [amount] yen. */
    suspend fun submitUsage(pointInput: Int, amount: Int): ApiResult<ApiResponse<DataPointUsageInfo, Any>> =
        api.getUsageInfo(pointInput, amount)

    /** POST api/point/usage?id=&point=&amount=: uses [point] points on [amount] yen at the shop of QR code [id]. */
    suspend fun usePoint(id: String, point: Int, amount: Int): ApiResult<ApiResponse<DataPointQr, Any>> =
        api.usePoint(id, point, amount)

    /** GET api/point/birthday_point */
    suspend fun birthdayPoint(): ApiResult<ApiResponse<DataPointBirthday, Any>> =
        api.getBirthdayPoint()

    /** POST api/point/QR?id= */
    suspend fun qrPoint(id: String): ApiResult<ApiResponse<DataPointQr, Any>> =
        api.createQr(id)

    /** PUT api/point/startup_point */
    suspend fun startupPoint(): ApiResult<ApiResponse<DataStartupPoint, Any>> =
        api.updateStartupPoint()

    /** GET api/point/startup */
    suspend fun pointStartup(): ApiResult<ApiResponse<DataPointStartup, Any>> =
        api.getStartupPoint()
}
