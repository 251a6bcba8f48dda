package li.vin.my.apikit.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends each request with the stored token as its Authorization header.
 */
class AuthorizationInterceptor(private val authToken: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // authToken is sent as given, so any "Bearer " prefix must already be in it.
        return chain.proceed(chain.request().newBuilder().header("Authorization", authToken).build())
    }
}
