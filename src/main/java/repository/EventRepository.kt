/*
 * Exposes the stamp rally endpoints as one process-wide object whose suspend functions pass their
 * arguments unchanged to the Retrofit service and return its ApiResult as is. Nothing is cached,
 * retried or caught here, so callers see each outcome only through that result.
 */
package repository

import api.StampRallyApi
import api2.ApiResult
import api2.RetrofitProvider
import jp.gartador.rakuen.data.model.ApiResponse
import jp.gartador.rakuen.data.model.EventDetailsResponse
import jp.gartador.rakuen.data.model.EventListResponse
import jp.gartador.rakuen.data.model.PublishStampedResponse

/**
 * The stamp rally API (api.StampRallyApi) as suspend calls; each returns the ApiResult that the
 * call adapter wraps the response in.
 */
object EventRepository {

    /**
     * The service is built on first use rather than when the object loads; Kotlin's default lazy
     * is synchronized, so concurrent first calls share one instance.
     */
    private val api: StampRallyApi by lazy { RetrofitProvider.getApi().create(StampRallyApi::class.java) }

    /** GET api/stamp_rally/event/list */
    suspend fun fetchEvents(): ApiResult<ApiResponse<EventListResponse, Any>> =
        api.getEventList()

    /** GET api/stamp_rally/event/detail?event_id= */
    suspend fun fetchEventDetails(eventId: Int): ApiResult<ApiResponse<EventDetailsResponse, Any>> =
        api.getEventDetail(eventId)

    /** POST api/stamp_rally/stamp/publish: a QR stamp passes qrHash, a keyword stamp keyword, a GPS stamp lat/lon. */
    suspend fun publishStamp(spotId: Int, qrHash: String?, keyword: String?, lat: Double?, lon: Double?): ApiResult<ApiResponse<PublishStampedResponse, Any>> =
        api.publishStamp(spotId, qrHash, keyword, lat, lon)
}
