/*
 * Wraps a Retrofit call so that each result reaches the caller as a successful Response whose body
 * is an ApiResult variant. Codes in ApiResult.successRange() become FetchResultSuccess, other
 * codes become FetchResultFailure, and caught exceptions become FetchResultEmpty. The enqueue path
 * only ever calls onResponse. The execute path lets an exception from the underlying call escape.
 */
package jp.gartador.rakuen.network.retrofit.call_adapter

import api2.ApiResult
import api2.FetchResultEmpty
import api2.FetchResultFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import retrofit2.Callback
import retrofit2.Call
import retrofit2.Response
import retrofit2.awaitResponse

/**
 * A call for not completed coroutine.
 *
 * @param proxy delegating target.
 * @param coroutineScope scope of coroutine.
 */
internal class SuspendingCall(
    proxy: Call<Any>,
    private val coroutineScope: CoroutineScope,
) : DelegatingCall<Any>(proxy) {
    /**
     * [clone] impl.
     *
     * @return clone of this delegate target.
     */
    override fun createClone(): Call<Any> {
        // The clone wraps a fresh clone of the proxy, because a Retrofit call can run only once,
        // and keeps the same scope.
        return SuspendingCall(proxy.clone(), coroutineScope)
    }

    /**
     * [enqueue] impl.
     *
     * @param callback callback of using response.
     */
    override fun enqueueDelegate(callback: Callback<Any>) {
        // The callback runs inside the shared scope, so it is never invoked if that scope is
        // already cancelled.
        coroutineScope.launch {
            try {
                val r = proxy.awaitResponse()
                val fetchResult = try {
                    if (r.code() in ApiResult.successRange()) {
                        ApiResult.FetchResultSuccess(r)
                    } else {
                        FetchResultFailure(r)
                    }
                } catch (e: Exception) {
                    FetchResultEmpty(e)
                }
                callback.onResponse(this@SuspendingCall, Response.success(fetchResult))
            } catch (e: Exception) {
                // Failures thrown by awaitResponse, such as I/O errors, are reported as
                // FetchResultEmpty inside a success response.
                callback.onResponse(this@SuspendingCall, Response.success(FetchResultEmpty(e)))
            }
        }
    }

    /**
     * [execute] impl.
     *
     * @return response of using body.
     */
    override fun executeDelegate(): Response<Any> {
        // This blocks the calling thread until the synchronous call finishes. Exceptions from
        // proxy.execute lie outside the try and propagate to the caller.
        return runBlocking(coroutineScope.coroutineContext) {
            val r = proxy.execute()
            val fetchResult = try {
                if (r.code() in ApiResult.successRange()) {
                    ApiResult.FetchResultSuccess(r)
                } else {
                    FetchResultFailure(r)
                }
            } catch (e: Exception) {
                FetchResultEmpty(e)
            }
            Response.success(fetchResult)
        }
    }
}
