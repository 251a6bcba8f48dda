/*
 * Sets the driver and token from system properties and lists the trips between vinli.since and
 * vinli.until. It then requests playback for the first trip and prints its point count, and
 * finally prints the session cookie AuthSettings holds. Failures are printed rather than asserted,
 * so the test passes whatever the server returns.
 */
package li.vin.my.apikit

import li.vin.my.apikit.models.Trips
import li.vin.my.apikit.models.TripsData
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example: uses the kit as an app does, against the server at -Dvinli.url. Not part of `mvn -B test`.
 */
@RunWith(RobolectricTestRunner::class)
class TripsExample {
    /**
     * Falls back to a local server on port 8080 when vinli.url is unset.
     */
    private val url = System.getProperty("vinli.url", "http://127.0.0.1:8080/")

    @Test
    fun run() {
        ApiKit.getInstance(RuntimeEnvironment.getApplication())
        AuthSettings.instance.driverId = System.getProperty("vinli.driver", "")
        AuthSettings.instance.authToken = System.getProperty("vinli.token", "")

        val since = System.getProperty("vinli.since", "")
        val until = System.getProperty("vinli.until", "")
        val trips = Reply<Trips>().also { TripsService(url, since, until).requestData(it) }.await()
        trips.result?.trips?.forEach { println("Trip ${it.id}: ${it.start} to ${it.stop}") }
        trips.error?.let { println("Trips failed: ${it.message}") }

        // Playback is requested only when at least one trip came back.
        trips.result?.trips?.firstOrNull()?.let { trip ->
            val playback = Reply<TripsData>().also { PlaybackService(url, trip.id).requestData(it) }.await()
            playback.result?.let { println("Playback of ${trip.id}: ${it.points.size} points") }
            playback.error?.let { println("Playback failed: ${it.message}") }
        }
        println("Session cookie: ${AuthSettings.instance.sessionId}")
    }
}
