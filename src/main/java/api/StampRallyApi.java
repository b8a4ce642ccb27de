/*
 * Declares the Retrofit endpoints for stamp rally events: a list, one event's detail, and
 * publishing a stamp at a spot. Each method takes a Kotlin Continuation and returns Object, the
 * Java form of a suspend function, with the result wrapped in ApiResult and ApiResponse.
 */
package api;

import api2.ApiResult;

import jp.gartador.rakuen.data.model.ApiResponse;
import jp.gartador.rakuen.data.model.EventDetailsResponse;
import jp.gartador.rakuen.data.model.EventListResponse;
import jp.gartador.rakuen.data.model.PublishStampedResponse;

import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface StampRallyApi {

    @GET("api/stamp_rally/event/list")
    Object getEventList(Continuation<? super ApiResult<ApiResponse<EventListResponse, Object>>> continuation);

    @GET("api/stamp_rally/event/detail")
    Object getEventDetail(@Query("event_id") int eventId, Continuation<? super ApiResult<ApiResponse<EventDetailsResponse, Object>>> continuation);

    @POST("api/stamp_rally/stamp/publish")
    Object publishStamp(@Query("spot_id") int spotId, @Query("qr_hash") String qrHash, @Query("keyword") String keyword, @Query("lat") Double lat, @Query("lon") Double lon, Continuation<? super ApiResult<ApiResponse<PublishStampedResponse, Object>>> continuation);
}
