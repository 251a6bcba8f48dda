/*
 * What ServiceQueue drives: a service started with the queue and its slot index, which can also be
 * marked canceled.
 */
package li.vin.my.apikit.network

interface Queueable {
    var isCanceled: Boolean
    fun startServiceInQueue(serviceQueue: ServiceQueue, queuePosition: Int)
    fun setBaseResponseHandler(responseHandler: BaseResponseHandler)
}
