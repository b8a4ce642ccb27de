package jp.gartador.rakuen.network.retrofit.call_adapter

import api2.ApiResult
import api2.FetchResultEmpty
import api2.FetchResultFailure
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.awaitResponse
import java.lang.reflect.Type

/**
 * Adapter for `Deferred<T>`.
 *
 * @property resultType response body type.
 * @param coroutineScope CoroutineScope of async.
 */
internal class DeferredCallAdapter(
    private val resultType: Type,
    private val coroutineScope: CoroutineScope,
) : CallAdapter<Any?, Deferred<Any?>> {
    /**
     * CallAdapter conv resultType.
     *
     * @return response body type.
     */
    override fun responseType(): Type = resultType

    /**
     * Adapt existing [Call] to [Deferred]
     *
     * @param call Target  [Call]
     * @return [Deferred] of Async.
     */
    override fun adapt(call: Call<Any?>): Deferred<Any?> {
        // Cancelling the returned Deferred cancels the underlying HTTP call; the isCanceled check
        // avoids cancelling it twice.
        val deferredObj = CompletableDeferred<Any?>()
        deferredObj.invokeOnCompletion {
            if (deferredObj.isCancelled && !call.isCanceled) {
                call.cancel()
            }
        }
        coroutineScope.launch {
            // Errors are caught and completed as FetchResultEmpty, so awaiting never throws for
            // network failures.
            val fetchResult = try {
                val r = call.awaitResponse()
                if (r.code() in ApiResult.successRange()) {
                    ApiResult.FetchResultSuccess(r)
                } else {
                    FetchResultFailure(r)
                }
            } catch (e: Exception) {
                FetchResultEmpty(e)
            }
            // complete has no effect if the Deferred was already cancelled.
            deferredObj.complete(fetchResult)
        }
        return deferredObj
    }
}
