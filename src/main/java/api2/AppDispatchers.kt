/*
 * Holds three coroutine scopes, one per standard dispatcher. Each is created once, when the object
 * is first used, and nothing here cancels them. Callers pick a scope by the thread the work needs:
 * Default for computation, IO for blocking calls, Main for UI updates.
 */
package api2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The coroutine scopes that the API calls and their callers run in. Each scope has a
 * SupervisorJob, so one failed job does not cancel the others.
 */
object AppDispatchers {
    private val defaultScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Background work (Dispatchers.Default); the call adapters launch their calls here. */
    @JvmStatic
    fun scope(): CoroutineScope = defaultScope

    /** Blocking I/O (Dispatchers.IO). */
    @JvmStatic
    fun ioScope(): CoroutineScope = ioScope

    /** The main thread (Dispatchers.Main). */
    @JvmStatic
    fun mainScope(): CoroutineScope = mainScope
}
