/*
 * Wraps each Retrofit call outcome as one of three cases: success and failure both keep the
 * Response, and empty keeps the Throwable raised when no response arrived. Callers chain
 * onSuccess, onFailure and processIfEmpty in any order. Each handler runs its block only for its
 * own case and returns the same object, so exactly one block runs per result.
 */
package api2

import retrofit2.Response

/**
 * Result of a Retrofit call wrapped by the call adapters
 * (jp.gartador.rakuen.network.retrofit.call_adapter): a response whose code is in
 * [successRange] becomes [FetchResultSuccess], any other response [FetchResultFailure], and a
 * call that failed before a response arrived [FetchResultEmpty].
 */
sealed class ApiResult<out T> {

    /** A 2xx response; [data] is its converted body. */
    class FetchResultSuccess<T>(val response: Response<T>) : ApiResult<T>() {
        /**
         * Null whenever Retrofit's Response.body() is null, for example on a 204 reply, so a
         * success does not guarantee data.
         */
        val data: T?
            get() = response.body()
    }

    /** Runs [block] on a [FetchResultSuccess]; returns this result for the next handler. */
    inline fun onSuccess(block: FetchResultSuccess<@UnsafeVariance T>.() -> Unit): ApiResult<T> {
        // @UnsafeVariance lets the covariant T appear in the block's receiver type, which the out
        // modifier would otherwise forbid.
        if (this is FetchResultSuccess) block(this)
        return this
    }

    /** Runs [block] on a [FetchResultFailure]; returns this result for the next handler. */
    inline fun onFailure(block: FetchResultFailure.() -> Unit): ApiResult<T> {
        if (this is FetchResultFailure) block(this)
        return this
    }

    /** Runs [block] on a [FetchResultEmpty]; returns this result. */
    inline fun processIfEmpty(block: FetchResultEmpty.() -> Unit): ApiResult<T> {
        if (this is FetchResultEmpty) block(this)
        return this
    }

    companion object {
        @JvmStatic
        fun successRange(): IntRange = 200..299
    }
}

/** A response outside [ApiResult.successRange]. */
class FetchResultFailure(val response: Response<*>) : ApiResult<Nothing>()

/** No response: the call failed with [exception]. */
class FetchResultEmpty(val exception: Throwable) : ApiResult<Nothing>()
