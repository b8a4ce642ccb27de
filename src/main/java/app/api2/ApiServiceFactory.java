/*
 * Builds Retrofit ApiService proxies that share one OkHttpClient configured with 60-second read
 * and connect timeouts. Every factory method reuses the same static Retrofit.Builder and sets the
 * client and base URL on it before build(). The two variants first derive a client with
 * newBuilder(), which keeps the shared timeouts, and add either the given authenticator and
 * interceptor or an AuthHeaderInterceptor.
 */
package app.api2;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import jp.gartador.rakuen.network.accessor.AuthHeaderInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.Authenticator;
import okhttp3.Interceptor;

import retrofit2.Retrofit;

public abstract class ApiServiceFactory {
    private static final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();
    public static ApiService create(String baseUrl) {
        return retrofitBuilder
                .client(httpClient)
                .baseUrl(baseUrl)
                .build()
                .create(ApiService.class);
    }
    public static ApiService createWithSettings(String baseUrl, Authenticator authenticator, Interceptor interceptor) {
        OkHttpClient client = httpClient
                .newBuilder()
                .authenticator(authenticator)
                .addInterceptor(interceptor)
                .build();

        // The static builder is changed on every call, so the client and base URL set here replace
        // whatever an earlier call left on it.
        return retrofitBuilder
                .client(client)
                .baseUrl(baseUrl)
                .build()
                .create(ApiService.class);
    }
    public static ApiService createWithInterceptor(String baseUrl, Context context) {
        OkHttpClient client = httpClient
                .newBuilder()
                .addInterceptor(new AuthHeaderInterceptor())
                .build();

        return retrofitBuilder
                .client(client)
                .baseUrl(baseUrl)
                .build()
                .create(ApiService.class);
    }
}
