/*
 * Keeps one ApiKit per process. getInstance(context) sets up AuthSettings with that context, then
 * creates the kit, and the instance getter afterwards returns it without needing a context.
 * getOkHttpClient builds one shared client on its first call and returns that client after. Every
 * response through it passes ReceivedCookiesInterceptor, so its Set-Cookie headers reach
 * AuthSettings.
 */
package li.vin.my.apikit

import android.content.Context
import li.vin.my.apikit.network.ReceivedCookiesInterceptor
import okhttp3.OkHttpClient
import java.io.File

/**
 * This class is the entry point of the API Kit: the app sets it up once with its context.
 */
class ApiKit private constructor(private val appContext: Context) {
    fun getCacheDir(): File {
        return appContext.cacheDir
    }

    companion object {
        var debugLogging: Boolean = false

        private var apiKit: ApiKit? = null
        private var okHttpClient: OkHttpClient? = null

        val instance: ApiKit
            get() {
                if (apiKit == null)
                    throw IllegalArgumentException("No Context set in ApiKit")
                return apiKit!!
            }

        fun getInstance(context: Context?): ApiKit {
            if (context == null)
                throw IllegalArgumentException("No Context set in ApiKit")

            // Only the first call's context is kept; later calls return the same kit whatever
            // context they pass.
            if (apiKit == null) {
                AuthSettings.getInstance(context)
                apiKit = ApiKit(context)
            }

            return apiKit!!
        }

        @Synchronized
        fun getOkHttpClient(): OkHttpClient {
            if (okHttpClient == null)
                okHttpClient = OkHttpClient.Builder().addInterceptor(ReceivedCookiesInterceptor()).build()

            return okHttpClient!!
        }
    }
}
