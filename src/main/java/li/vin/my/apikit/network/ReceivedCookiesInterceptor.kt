/*
 * Lets the request run first, then hands each Set-Cookie header of the response to
 * AuthSettings.sessionId. That setter decides what is kept. The response is returned unchanged.
 */
package li.vin.my.apikit.network

import li.vin.my.apikit.AuthSettings
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Keeps the session cookie of each response in AuthSettings.
 */
class ReceivedCookiesInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        for (cookie in response.headers("Set-Cookie")) {
            AuthSettings.instance.sessionId = cookie
        }
        return response
    }
}
