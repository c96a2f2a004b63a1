/*
 * Runs onTick in a loop on a private coroutine scope. stop cancels the loop and drops the scope,
 * and a later start builds a fresh one.
 */
package com.app.dxf.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 每 3 秒在 IO 线程调用一次 onTick（异常忽略），直到 stop()。 */
class RealtimeClient(private val onTick: () -> Unit) {
    private var scope: CoroutineScope? = null
    private var job: Job? = null

    fun start() {
        // A second start while the loop is running is ignored.
        if (job?.isActive == true) return
        val loopScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = loopScope
        job = loopScope.launch {
            while (isActive) {
                // Exceptions are swallowed so a failing tick does not end the loop. Because the
                // delay follows each tick, the period is 3 s plus the tick's own time.
                runCatching { onTick.invoke() }
                delay(3000)
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
        scope?.cancel(); scope = null
    }
}
