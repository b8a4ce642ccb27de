/*
 * Declares two untyped Retrofit calls whose path and headers the caller supplies per request. @Url
 * replaces the relative path, and whoever executes the Call must read and close the raw
 * ResponseBody.
 */
package app.api2;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * A raw HTTP service for any path below the base URL of ApiServiceFactory: the body comes back
 * unconverted.
 */
public interface ApiService {
    @GET
    Call<ResponseBody> get(@Url String url, @HeaderMap Map<String, String> headers);

    @POST
    Call<ResponseBody> post(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody body);
}
