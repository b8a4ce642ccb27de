/*
 * Wraps a one-argument function as a LiveData Observer that forwards every value it receives to
 * that function.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * 関数を LiveData の Observer として渡すためのアダプタ.
 */
internal class LiveDataObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): kotlin.Function<*> = function
    override fun onChanged(value: Any?): Unit {
        function(value)
    }
    /**
     * Equality and hash come from the wrapped function, so two adapters around the same function
     * match wherever observers are compared with equals, as in removeObserver.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
