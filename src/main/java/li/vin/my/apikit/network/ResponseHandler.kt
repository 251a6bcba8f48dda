/*
 * Callback pair for one request: either a result, which may be null, or a throwable.
 */
package li.vin.my.apikit.network

interface ResponseHandler<Pojo> : BaseResponseHandler {
    fun onSuccess(result: Pojo?)
    fun onError(throwable: Throwable)
}
