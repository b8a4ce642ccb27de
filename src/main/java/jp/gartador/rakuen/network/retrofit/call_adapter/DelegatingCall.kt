package jp.gartador.rakuen.network.retrofit.call_adapter

import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Delegating a call to another call instance.
 *
 * @param T response body type.
 * @param proxy delegating target.
 */
internal abstract class DelegatingCall<T : Any>(
    protected val proxy: Call<T>
) : Call<T> {

    /**
     * Interface of using cancel.
     *
     * @return true when [cancel] has been called.
     */
    override fun isCanceled(): Boolean = proxy.isCanceled

    /**
     * Cancel a call.
     */
    override fun cancel() = proxy.cancel()

    /**
     * Interface of using clone.
     *
     * @return clone of this delegate target.
     */
    final override fun clone(): Call<T> = createClone()

    /**
     * Interface of using request.
     *
     * @return same instance of this delegate target.
     */
    override fun request(): Request = proxy.request()

    /**
     * Interface of using isExecuted.
     *
     * @return true when the delegate target has been executed or enqueued.
     */
    override fun isExecuted(): Boolean = proxy.isExecuted

    /**
     * Interface of using timeout.
     *
     * @return timeout of this delegate target.
     */
    override fun timeout(): Timeout = proxy.timeout()

    /**
     * Interface of using enqueue.
     *
     * @param callback callback of using response.
     */
    final override fun enqueue(callback: Callback<T>): Unit = enqueueDelegate(callback)

    /**
     * Interface of using execute.
     *
     * @return response of using body.
     */
    final override fun execute(): Response<T> = executeDelegate()

    /**
     * [clone] impl.
     *
     * @return clone of this delegate target.
     */
    abstract fun createClone(): Call<T>

    /**
     * [enqueue] impl.
     *
     * @param callback callback of using response.
     */
    abstract fun enqueueDelegate(callback: Callback<T>): Unit

    /**
     * [execute] impl.
     *
     * @return response of using body.
     */
    abstract fun executeDelegate(): Response<T>
}
