package com.welvobex.watermark

import org.robolectric.shadows.ShadowLooper
import stubserver.StubApiServer

/** Test-side helpers: the in-process stub API server, and waiting for replies that arrive from OkHttp's threads. */
object TestSupport {
    val server: StubApiServer get() = StubApiServer.start()

    /** Idles the main looper until [cond] holds, as a device's looper would while the network answers. */
    fun waitFor(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        ShadowLooper.idleMainLooper()
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }
}
