/*
 * Either callback stores its value, counts the call and opens the latch. await blocks until then
 * or until ten seconds pass, and returns itself either way, so a timeout shows as both result and
 * error being null.
 */
package li.vin.my.apikit

import li.vin.my.apikit.network.ResponseHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Waits for a reply, which comes on OkHttp's threads. */
class Reply<T> : ResponseHandler<T> {
    private val latch = CountDownLatch(1)
    val calls = AtomicInteger()
    var result: T? = null
    var error: Throwable? = null

    override fun onSuccess(result: T?) {
        this.result = result
        calls.incrementAndGet()
        latch.countDown()
    }

    override fun onError(throwable: Throwable) {
        error = throwable
        calls.incrementAndGet()
        latch.countDown()
    }

    fun await(): Reply<T> {
        latch.await(10, TimeUnit.SECONDS)
        return this
    }
}
