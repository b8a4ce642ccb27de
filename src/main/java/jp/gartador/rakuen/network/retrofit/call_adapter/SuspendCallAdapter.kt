/*
 * Reports the given result type as the body type and wraps each call in a SuspendingCall that
 * shares the supplied scope.
 */
package jp.gartador.rakuen.network.retrofit.call_adapter

import kotlinx.coroutines.CoroutineScope
import retrofit2.Call
import retrofit2.CallAdapter
import java.lang.reflect.Type

class SuspendCallAdapter(
    private val resultType: Type,
    private val coroutineScope: CoroutineScope,
) : CallAdapter<Any, Call<Any>> {

    override fun responseType(): Type {
        return resultType
    }

    override fun adapt(call: Call<Any>): Call<Any> =
        SuspendingCall(call, coroutineScope)
}
