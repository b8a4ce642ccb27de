/*
 * Builds one shared Retrofit instance for the API whose base URL comes from AppCommonData, and
 * hands it out through getApi. The instance is created lazily on the first getApi call. It uses an
 * OkHttp client with 90-second connect, read and write timeouts that passes every request through
 * AuthHeaderInterceptor.
 */
package api2

import converter.ConverterFactoryProvider
import jp.gartador.rakuen.network.accessor.AuthHeaderInterceptor
import jp.gartador.rakuen.network.retrofit.call_adapter.NetworkResultCallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import app.settings.AppCommonData
import java.util.concurrent.TimeUnit

object RetrofitProvider {

    /**
     * newDbUrl is read only once, when the first getApi call runs this block; a later change to it
     * does not reach the built instance.
     */
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(AppCommonData.getInstance().newDbUrl)
            .client(createHttpClient())
            .addConverterFactory(ConverterFactoryProvider.create())
            .addCallAdapterFactory(NetworkResultCallAdapterFactory.forScope())
            .build()
    }

    private fun createHttpClient(): OkHttpClient {
        OkHttpClient.Builder()
            .connectTimeout(90L, TimeUnit.SECONDS)
            .readTimeout(90L, TimeUnit.SECONDS)
            .writeTimeout(90L, TimeUnit.SECONDS)
            .addInterceptor(AuthHeaderInterceptor())
            .build()
        return OkHttpClient.Builder()
            .connectTimeout(90L, TimeUnit.SECONDS)
            .readTimeout(90L, TimeUnit.SECONDS)
            .writeTimeout(90L, TimeUnit.SECONDS)
            .addInterceptor(AuthHeaderInterceptor())
            .build()
    }

    fun getApi(): Retrofit {
        return retrofit
    }
}
