/*
 * Declares the Retrofit endpoints under api/point/ for point balance, usage, QR codes, history,
 * birthday and startup points, and the home summary. Each method takes a Kotlin Continuation and
 * returns Object, which is how a Kotlin suspend function looks from Java. Callers get an ApiResult
 * wrapping an ApiResponse, whose first type argument is the data payload and whose second is an
 * extra section.
 */
package api;

import api2.ApiResult;

import java.util.List;

import jp.gartador.rakuen.data.model.ApiResponse;
import jp.gartador.rakuen.data.model.DataBalance;
import jp.gartador.rakuen.data.model.DataHistoryResponse;
import jp.gartador.rakuen.data.model.DataPointBirthday;
import jp.gartador.rakuen.data.model.DataPointQr;
import jp.gartador.rakuen.data.model.DataPointStartup;
import jp.gartador.rakuen.data.model.DataPointUsageInfo;
import jp.gartador.rakuen.data.model.DataStartupPoint;
import jp.gartador.rakuen.data.model.HomePointResponse;
import jp.gartador.rakuen.data.model.Link;
import jp.gartador.rakuen.data.model.PointHistoryResponse;

import kotlin.coroutines.Continuation;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Each method's return value is only the suspend marker or the result; the typed result is
 * delivered through the continuation.
 */
public interface PointApi {

    @GET("api/point/balance")
    Object getBalance(Continuation<? super ApiResult<ApiResponse<DataBalance, Link>>> continuation);

    /**
     * Sends id, point and amount as URL query parameters on a POST rather than in a body, and
     * returns the same DataPointQr type as createQr.
     */
    @POST("api/point/usage")
    Object usePoint(@Query("id") String id, @Query("point") int point, @Query("amount") int amount, Continuation<? super ApiResult<ApiResponse<DataPointQr, Object>>> continuation);

    /**
     * Takes the same point and amount pair as usePoint, so a caller can fetch usage details before
     * posting the usage.
     */
    @GET("api/point/usage_info")
    Object getUsageInfo(@Query("point") int point, @Query("amount") int amount, Continuation<? super ApiResult<ApiResponse<DataPointUsageInfo, Object>>> continuation);

    /**
     * Same path as getHistory but adds a page query parameter, and its second type argument
     * carries a list of Link values.
     */
    @GET("api/point/history")
    Object getHistoryPage(@Query("page") int page, Continuation<? super ApiResult<ApiResponse<PointHistoryResponse, DataHistoryResponse<List<Link>>>>> continuation);

    @GET("api/point/birthday_point")
    Object getBirthdayPoint(Continuation<? super ApiResult<ApiResponse<DataPointBirthday, Object>>> continuation);

    @POST("api/point/QR")
    Object createQr(@Query("id") String id, Continuation<? super ApiResult<ApiResponse<DataPointQr, Object>>> continuation);

    /**
     * Uses PUT with no parameters, so the request names no value and only the server-side state
     * changes.
     */
    @PUT("api/point/startup_point")
    Object updateStartupPoint(Continuation<? super ApiResult<ApiResponse<DataStartupPoint, Object>>> continuation);

    @GET("api/point/home")
    Object getHomePoint(Continuation<? super ApiResult<ApiResponse<HomePointResponse, Object>>> continuation);

    @GET("api/point/startup")
    Object getStartupPoint(Continuation<? super ApiResult<ApiResponse<DataPointStartup, Object>>> continuation);

    /**
     * Same endpoint and result type as getHistoryPage, but it sends no page parameter.
     */
    @GET("api/point/history")
    Object getHistory(Continuation<? super ApiResult<ApiResponse<PointHistoryResponse, DataHistoryResponse<List<Link>>>>> continuation);
}
