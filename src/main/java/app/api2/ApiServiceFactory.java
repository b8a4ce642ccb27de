package app.api2;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import jp.gartador.rakuen.network.accessor.AuthHeaderInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.b_2;
import okhttp3.w_2;

import retrofit2.Retrofit;

public abstract class ApiServiceFactory {
    /**
     * One Retrofit builder is shared by every factory method, so each call reuses whatever state
     * the previous call left on it before setting client and base URL again.
     */
    private static final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .I(60, TimeUnit.SECONDS)
            .d(60, TimeUnit.SECONDS)
            .c();
    public static ApiService create(String baseUrl) {
        return retrofitBuilder
                .g(httpClient)
                .baseUrl(baseUrl)
                .e()
                .create(ApiService.class);
    }
    public static ApiService createWithSettings(String baseUrl, b_2 authenticator, w_2 interceptor) {
        // The shared client is copied through a new builder, so the authenticator and interceptor
        // apply to this service only and the base client keeps no extra settings.
        OkHttpClient client = httpClient
                .E()
                .b(authenticator)
                .a(interceptor)
                .c();

        return retrofitBuilder
                .g(client)
                .baseUrl(baseUrl)
                .e()
                .create(ApiService.class);
    }
    public static ApiService createWithInterceptor(String baseUrl, Context context) {
        // The context argument is not used; the auth header interceptor is built without it.
        OkHttpClient client = httpClient
                .E()
                .a(new AuthHeaderInterceptor())
                .c();

        return retrofitBuilder
                .g(client)
                .baseUrl(baseUrl)
                .e()
                .create(ApiService.class);
    }
}
