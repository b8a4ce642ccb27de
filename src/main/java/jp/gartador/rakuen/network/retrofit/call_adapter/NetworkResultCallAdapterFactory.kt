/*
 * Retrofit asks this factory about each service method's return type. It claims only
 * Call<ApiResult<T>>, which is how Retrofit presents a suspend function returning ApiResult<T>,
 * and Deferred<ApiResult<T>>. For every other type it returns null, so Retrofit tries the next
 * registered factory. The chosen adapter reports T as the response type, so the converter parses
 * the body as T. The adapter then wraps each outcome in an ApiResult variant. Both adapters run in
 * the scope passed to forScope, which defaults to AppDispatchers.scope().
 */
package jp.gartador.rakuen.network.retrofit.call_adapter

import api2.ApiResult
import api2.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Call adapter factory for `Call<ApiResult<T>>` and `Deferred<ApiResult<T>>`.
 *
 * @param coroutineScope CoroutineScope of async.
 */
internal class NetworkResultCallAdapterFactory private constructor(
    private val coroutineScope: CoroutineScope
) : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        when (getRawType(returnType)) {
            Call::class.java -> {
                // Call<ApiResult<T>>: adapted with the result type T.
                val entityOrEmptyType = getParameterUpperBound(0, returnType as ParameterizedType)
                // For example, Call<ApiResult<User>> is adapted with User as the body type, while
                // Call<User> returns null here.
                if (getRawType(entityOrEmptyType) != ApiResult::class.java) return null
                return SuspendCallAdapter(
                    getParameterUpperBound(0, entityOrEmptyType as ParameterizedType),
                    coroutineScope
                )
            }

            Deferred::class.java -> {
                // Deferred<ApiResult<T>>: adapted with the result type T.
                val entityOrEmptyType = getParameterUpperBound(0, returnType as ParameterizedType)
                // A Deferred whose type argument is not ApiResult is left for another factory.
                if (getRawType(entityOrEmptyType) != ApiResult::class.java) return null
                return DeferredCallAdapter(
                    getParameterUpperBound(0, entityOrEmptyType as ParameterizedType),
                    coroutineScope
                )
            }

            else -> return null
        }
    }

    /**
     * Factory NetworkResultCallAdapter.
     */
    companion object {
        /**
         * aysc `Deferred<T>` convert factory.
         *
         * @return instance of [CallAdapter.Factory].
         */
        fun forScope(
            coroutineScope: CoroutineScope = AppDispatchers.scope(),
        ): NetworkResultCallAdapterFactory = NetworkResultCallAdapterFactory(coroutineScope)
    }
}
