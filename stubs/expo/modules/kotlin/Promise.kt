package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Stand-in for Expo's Promise: keeps what JavaScript would receive. */
class Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var error: CodedException? = null

    fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    fun reject(exception: CodedException) {
        error = exception
        settled.countDown()
    }

    fun reject(code: String, message: String?, cause: Throwable?) = reject(CodedException(code, message, cause))

    /**
     * Expo's Promise has no await; this returns after 30 seconds even if the promise is unsettled.
     */
    fun await() = apply { settled.await(30, TimeUnit.SECONDS) }

    override fun toString() = error?.let { "rejected ${it.code}: ${it.message}" } ?: "resolved $value"
}
