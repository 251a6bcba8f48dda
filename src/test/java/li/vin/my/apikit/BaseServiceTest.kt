/*
 * Runs TripsService and PlaybackService against a MockWebServer and blocks on Reply until the
 * callback arrives. It checks the path and headers each call sends, how bodies are parsed, and how
 * HTTP codes and a dropped connection reach onError. It also checks that a received cookie is sent
 * back and that identical requests in flight share one call. Finally it checks that ServiceQueue
 * keeps result order and reports only one error.
 */
package li.vin.my.apikit

import li.vin.my.apikit.errors.ConflictException
import li.vin.my.apikit.errors.DataNotFoundException
import li.vin.my.apikit.errors.GenericError
import li.vin.my.apikit.models.Trips
import li.vin.my.apikit.models.TripsData
import li.vin.my.apikit.network.ServiceQueue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BaseServiceTest {
    private val server = MockWebServer()
    private val url = server.url("/").toString()
    private val settings = ApiKit.getInstance(RuntimeEnvironment.getApplication()).let { AuthSettings.instance }
    private val tripsJson = """{"trips":[{"id":"t1","start":"2026-01-01T10:00:00Z","stop":"2026-01-01T10:30:00Z"}]}"""

    @After
    fun shutDown() {
        server.shutdown()
    }

    /**
     * delayMs holds back the reply's headers, keeping a request in flight long enough for an
     * identical one to join it.
     */
    private fun reply(code: Int, body: String, delayMs: Long = 0) {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS))
    }

    @Test
    fun getTripsSendsDriverQueryAndCookie() {
        settings.driverId = "driver1"
        settings.sessionId = "session=s1"
        reply(200, tripsJson)

        val trips = Reply<Trips>().also { TripsService(url, "2026-01-01", "2026-02-01", 5, "asc").requestData(it) }.await()

        assertEquals("t1", trips.result!!.trips[0].id)
        assertEquals("2026-01-01T10:30:00Z", trips.result!!.trips[0].stop)
        val request = server.takeRequest()
        // The query lists since, limit, until and sortDir in getTrips' argument order, and the
        // stored session cookie travels as the Cookie header.
        assertEquals("/api/v1/drivers/driver1/trips?since=2026-01-01&limit=5&until=2026-02-01&sortDir=asc", request.path)
        assertEquals("session=s1", request.getHeader("Cookie"))
    }

    @Test
    fun playbackSendsTokenAndParsesPoints() {
        settings.authToken = "tok"
        reply(200, """{"tripId":"t1","points":[{"timestamp":1000,"latitude":39.7,"longitude":-104.9}]}""")

        val playback = Reply<TripsData>().also { PlaybackService(url, "t1", 500).requestData(it) }.await()

        assertEquals("t1", playback.result!!.tripId)
        assertEquals(-104.9, playback.result!!.points[0].longitude, 0.0)
        val request = server.takeRequest()
        assertEquals("/api/v2/trips/t1/playback?since=500", request.path)
        // The token was stored as tok; AuthSettings adds the Bearer prefix.
        assertEquals("Bearer tok", request.getHeader("Authorization"))
    }

    @Test
    fun errorsReachOnError() {
        // Replies are used in order: the first call gets 409, and the second gets a 404 whose
        // message field becomes the exception's message.
        reply(409, "")
        reply(404, """{"message":"Trip not found"}""")

        assertTrue(Reply<Trips>().also { TripsService(url, "a").requestData(it) }.await().error is ConflictException)
        val notFound = Reply<Trips>().also { TripsService(url, "b").requestData(it) }.await().error
        assertTrue(notFound is DataNotFoundException)
        assertEquals("Trip not found", notFound!!.message)
        // An empty object, empty text and HTML each fall back to GenericError's text for 500.
        for (body in listOf("{}", "", "<html>")) {
            reply(500, body)
            assertEquals(GenericError.getErrorMessage(500), Reply<Trips>().also { TripsService(url, "c").requestData(it) }.await().error!!.message)
        }

        // With the server gone the connection fails, and onError gets an exception whose cause is
        // the IOException.
        server.shutdown()
        assertTrue(Reply<Trips>().also { TripsService(url, "d").requestData(it) }.await().error!!.cause is IOException)
    }

    @Test
    fun receivedSessionCookieIsSentNext() {
        // The cookie comes with attributes, but only session=abc is stored and then sent with the
        // second request. That request's header is checked after the first request is skipped.
        server.enqueue(MockResponse().setBody(tripsJson).addHeader("Set-Cookie", "session=abc; Path=/; HttpOnly"))
        reply(200, tripsJson)

        Reply<Trips>().also { TripsService(url).requestData(it) }.await()
        assertEquals("session=abc", settings.sessionId)
        Reply<Trips>().also { TripsService(url).requestData(it) }.await()

        server.takeRequest()
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun identicalRequestsInFlightShareOneCall() {
        reply(200, tripsJson, 300)
        // The 300 ms header delay keeps the first request open while the second, with equal
        // arguments, joins it, so one reply serves both.
        val first = Reply<Trips>().also { TripsService(url, "same").requestData(it) }
        val second = Reply<Trips>().also { TripsService(url, "same").requestData(it) }
        assertEquals("t1", first.await().result!!.trips[0].id)
        assertEquals("t1", second.await().result!!.trips[0].id)
        assertEquals(1, server.requestCount)

        repeat(2) { reply(200, tripsJson, 300) }
        val services = List(2) { TripsService(url, "same") }
        // requestNoDedupeData bypasses that sharing, so both requests reach the server, three in
        // all.
        val unique = services.map { service -> Reply<Trips>().also { service.requestNoDedupeData(it) } }
        assertTrue(unique.all { it.await().result != null })
        assertEquals(3, server.requestCount)
        // The pool finds a request by the same id when it enters and when it leaves
        val poolId = services[0].getPoolId()
        Thread.sleep(5)
        // The id does not change with time, while two equal services sent without dedupe get
        // different ids, which keeps them apart in the pool.
        assertEquals(poolId, services[0].getPoolId())
        assertNotEquals(poolId, services[1].getPoolId())
        // An empty reply reaches the waiting service too, and takes its place in a queue
        reply(204, "", 300)
        // One 204 reply serves both queued services, so each slot holds null.
        val empty = Reply<List<Any?>>().also { ServiceQueue(List(2) { TripsService(url, "none") }, it).start() }
        assertEquals(listOf(null, null), empty.await().result)
    }

    @Test
    fun queueGivesResultsInOrder() {
        // The first service's reply comes last
        server.setDispatcher(object : Dispatcher() {
            // Paths containing slow get one trip after a 300 ms body delay, and all others get an
            // empty list.
            override fun dispatch(request: RecordedRequest): MockResponse = if (request.path.contains("slow"))
                MockResponse().setBody(tripsJson).setBodyDelay(300, TimeUnit.MILLISECONDS) else MockResponse().setBody("""{"trips":[]}""")
        })
        val queued = Reply<List<Any?>>()

        ServiceQueue(listOf(TripsService(url, "slow"), TripsService(url, "fast")), queued).start()

        // Sizes [1, 0] show the slow result still sits at index 0.
        assertEquals(listOf(1, 0), queued.await().result!!.map { (it as Trips).trips.size })
    }

    @Test
    fun queueReportsOneErrorOnce() {
        reply(404, "{}")
        reply(404, "{}")
        val queued = Reply<List<Any?>>()

        ServiceQueue(listOf(TripsService(url, "x"), TripsService(url, "y")), queued).start()

        assertTrue(queued.await().error is DataNotFoundException)
        server.takeRequest()
        server.takeRequest()
        // The pause gives the second 404's callback time to arrive; the queue drops it, so onError
        // ran once.
        Thread.sleep(300)
        assertEquals(1, queued.calls.get())
    }
}
