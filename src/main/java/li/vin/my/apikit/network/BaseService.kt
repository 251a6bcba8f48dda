/*
 * Runs one API request through ServicePool and reports its outcome to either a ServiceQueue or a
 * ResponseHandler. A subclass sets `call` in createCall. requestData, requestNoDedupeData or
 * startServiceInQueue then enters the service into the pool unless it is canceled, and execute
 * sends a clone of that call. The Retrofit callback records successful, result and throwable,
 * leaves the pool and calls endService, which delivers them. completed copies another
 * BaseService's outcome into this one and delivers it in the same way.
 */
package li.vin.my.apikit.network

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.sentry.Sentry
import li.vin.my.apikit.ApiKit
import li.vin.my.apikit.AuthSettings
import li.vin.my.apikit.errors.ConflictException
import li.vin.my.apikit.errors.DataNotFoundException
import li.vin.my.apikit.errors.ErrorMessage
import li.vin.my.apikit.errors.GenericError
import li.vin.my.apikit.errors.GenericErrorException
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit

abstract class BaseService<Pojo> : Queueable, Poolable {
    var call: Call<Pojo>? = null
    private var serviceQueue: ServiceQueue? = null
    private var queuePosition: Int = 0
    /**
     * When true, getPoolId adds this instance's identity hash, so the id is unique to this object.
     * requestNoDedupeData sets it to true and requestData sets it to false.
     */
    var dedupe: Boolean = false
    private var result: Pojo? = null
    private var throwable: Throwable? = null
    override var isCanceled: Boolean = false
    var successful: Boolean = false
    var responseHandler: BaseResponseHandler? = null

    protected abstract fun createCall()

    fun requestData(responseHandler: ResponseHandler<Pojo>) {
        dedupe = false
        makeCall(responseHandler)
    }

    fun requestNoDedupeData(responseHandler: ResponseHandler<Pojo>) {
        dedupe = true
        makeCall(responseHandler)
    }

    /**
     * The handler is stored before createCall, so it is in place by the time endService runs.
     */
    private fun makeCall(responseHandler: ResponseHandler<Pojo>) {
        this.responseHandler = responseHandler
        createCall()
        // If createCall leaves isCanceled true, the service never enters the pool, so no request
        // is sent and the handler is never called.
        if (!isCanceled) ServicePool.enter(this)
    }

    fun getDeviceId(): String {
        return AuthSettings.instance.deviceId
    }

    fun getDriverId(): String {
        return AuthSettings.instance.driverId
    }

    fun getVehicleId(): String {
        return AuthSettings.instance.vehicleId
    }

    fun getCookies(): String {
        return AuthSettings.instance.sessionId
    }

    fun getAuthToken(): String {
        return AuthSettings.instance.authToken
    }

    private fun startService() {
        // A clone is enqueued because a Retrofit Call runs only once, and the stored call must
        // stay usable for getPoolId and later runs.
        this.call?.clone()?.enqueue(object : Callback<Pojo> {
            override fun onResponse(call: Call<Pojo>, response: Response<Pojo>) {
                if (response.isSuccessful) {
                    successful = true
                    result = response.body()
                } else {
                    // A 409 becomes a ConflictException whatever the body holds.
                    if (response.code() == 409) {
                        successful = false
                        throwable = ConflictException()
                    } else if (response.body() != null && ((response.body() is List<*>
                                && (response.body() as List<*>).size != 0)
                                || (response.body() !is List<*>))
                    ) {
                        // The branch above requires a non-null body that is a non-empty list or
                        // not a list at all. This inner test is always true here, because
                        // isSuccessful covers every 2xx code.
                        if (response.code() != 200) {
                            throwable = GenericErrorException(getErrorMessage(response))
                            successful = false
                        }
                        ServicePool.leave(this@BaseService)
                        endService()
                        return

                    } else {
                        // A null body or an empty list lands here and becomes
                        // DataNotFoundException.
                        successful = false
                        throwable = DataNotFoundException(getErrorMessage(response))
                    }
                }
                ServicePool.leave(this@BaseService)
                endService()
            }

            override fun onFailure(call: Call<Pojo>, t: Throwable) {
                // Transport or conversion failures are reported to Sentry and wrapped in a plain
                // Exception before delivery.
                Sentry.capture("API Failure: ${t.message}");

                successful = false
                throwable = Exception(t)
                ServicePool.leave(this@BaseService)
                endService()
            }
        })
    }

    /**
     * A queue set by startServiceInQueue takes precedence, and then responseHandler is never used.
     * On failure with a null throwable, nothing is delivered at all.
     */
    fun endService() {
        if (serviceQueue != null) {
            if (successful) {
                serviceQueue?.serviceCompleted(result, queuePosition)
            } else {
                throwable?.let { serviceQueue?.serviceError(it) }
            }
        } else {
            if (successful) {
                (responseHandler as ResponseHandler<Pojo>).onSuccess(result)
            } else {
                throwable?.let { (responseHandler as ResponseHandler<Pojo>).onError(it) }
            }
        }
    }

    fun getErrorMessage(response: Response<Pojo>): String {
        var errorMessage: String = ""
        if (response.errorBody() != null) {
            val gson = Gson()

            // A body that is not valid JSON gives null here, so the status-code fallback below is
            // used.
            val error = try { gson.fromJson(response.errorBody()?.string(), GenericError::class.java) } catch (e: JsonSyntaxException) { null }
            errorMessage = error?.message ?: ""
        }
        // This covers both a missing error body and one with no message;
        // GenericError.getErrorMessage then picks the text from the status code.
        if (errorMessage.isEmpty()) {
            errorMessage = GenericError.getErrorMessage(response.code())
        }
        return errorMessage
    }

    /**
     * Unlike getErrorMessage, this has no status-code fallback and returns an empty string when no
     * message is parsed.
     */
    fun getErrorMessageFor400(response: Response<Pojo>): String {
        var errorMessage: String = ""
        if (response.errorBody() != null) {
            val gson = Gson()

            val error = try { gson.fromJson(response.errorBody()?.string(), ErrorMessage::class.java) } catch (e: JsonSyntaxException) { null }
            errorMessage = error?.message ?: ""
        }
        return errorMessage
    }

    /**
     * The scalars converter is registered before Gson, so String and primitive response types are
     * converted as plain text. This variant uses the shared ApiKit client.
     */
    fun <T> createService(serviceClass: Class<T>, baseUrl: String): T {
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonConverter.gsonConverter))
                .client(ApiKit.getOkHttpClient())
                .build()
                .create(serviceClass)
    }

    fun <T> createService(serviceClass: Class<T>, baseUrl: String, authToken: String): T {
        var okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
        // The check reads the stored AuthSettings token, not the authToken argument. The
        // interceptor is skipped only when the stored value is exactly "Bearer".
        if (AuthSettings.instance.authToken != "Bearer") {
            okHttpClientBuilder.addInterceptor(AuthorizationInterceptor(authToken))
        }

        // 10 * 1024 * 1024 = 10,485,760 bytes of response cache in ApiKit's cache directory.
        val cacheSize = (10 * 1024 * 1024).toLong()
        val cache = Cache(ApiKit.instance.getCacheDir(), cacheSize)
        okHttpClientBuilder.cache(cache)

        // BODY logs full request and response bodies when ApiKit.debugLogging is set; BASIC logs
        // only request and response lines.
        var httpLoggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.setLevel(
            if (ApiKit.debugLogging) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC
        )
        okHttpClientBuilder.addInterceptor(httpLoggingInterceptor)
        okHttpClientBuilder.addInterceptor(ReceivedCookiesInterceptor())

        okHttpClientBuilder.connectTimeout(45, TimeUnit.SECONDS)
        okHttpClientBuilder.readTimeout(45, TimeUnit.SECONDS)

        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(GsonConverter.gsonConverter))
                .client(okHttpClientBuilder.build())
                .build()
                .create(serviceClass)
    }

    /**
     * This is the queue path: results go to serviceQueue tagged with queuePosition, and no
     * ResponseHandler is stored here.
     */
    override fun startServiceInQueue(serviceQueue: ServiceQueue, queuePosition: Int) {
        this.serviceQueue = serviceQueue
        this.queuePosition = queuePosition
        createCall()
        if (!isCanceled) ServicePool.enter(this)
    }

    override fun setBaseResponseHandler(responseHandler: BaseResponseHandler) {
        this.responseHandler = responseHandler
    }

    override fun execute() {
        startService()
    }

    /**
     * Copies the other service's outcome into this one, then delivers it through this service's
     * own queue or handler.
     */
    override fun completed(poolable: Poolable) {
        if (poolable is BaseService<*>) {
            if (poolable.successful) {
                successful = true
                result = poolable.result as Pojo?
                endService()
                return
            }
            // If the other service's throwable is null, it is copied as null, and endService then
            // delivers nothing.
            poolable.throwable.let {
                successful = false
                throwable = it
                endService()
            }
        }
    }

    override fun getPoolId(): String {
        // The id is the request URL: U with dedupe false, or U followed by the identity hash (for
        // example U42) with dedupe true. A null call gives the text "null".
        return if (dedupe) call?.request()?.url().toString() + System.identityHashCode(this).toString() else call?.request()?.url().toString()
    }
}
