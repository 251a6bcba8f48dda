/*
 * start gives each service the queue and its index. serviceCompleted stores a result at that
 * index; once the count reaches the number of services, it sends the ordered list to onSuccess.
 * The first serviceError calls onError, and every later call is then ignored. Both methods are
 * synchronized, so replies arriving on different threads cannot race on the counter or the flag.
 */
package li.vin.my.apikit.network

/**
 * Runs several services together and hands their results, in the order given, to one handler.
 */
class ServiceQueue(private val services: List<Queueable>, private val responseHandler: ResponseHandler<List<Any?>>) {
    private val results = arrayOfNulls<Any>(services.size)
    private var completed = 0
    private var failed = false

    fun start() {
        services.forEachIndexed { position, service -> service.startServiceInQueue(this, position) }
    }

    @Synchronized
    fun serviceCompleted(result: Any?, position: Int) {
        if (failed) return
        results[position] = result
        if (++completed == services.size) responseHandler.onSuccess(results.toList())
    }

    @Synchronized
    fun serviceError(throwable: Throwable) {
        if (failed) return
        failed = true
        responseHandler.onError(throwable)
    }
}
