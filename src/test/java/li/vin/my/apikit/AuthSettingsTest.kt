/*
 * Checks that AuthSettings keeps what it is given and tells listeners which key changed. Reading
 * values straight back shows how some setters transform their input. The token gains a Bearer
 * prefix, and a cookie keeps only its name=value part. Vehicle and session objects are stored as
 * Gson JSON.
 */
package li.vin.my.apikit

import li.vin.my.apikit.models.LatestVehicle
import li.vin.my.apikit.models.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthSettingsTest {
    /**
     * ApiKit.getInstance sets up AuthSettings with the application context before instance is
     * read.
     */
    private val settings = ApiKit.getInstance(RuntimeEnvironment.getApplication()).let { AuthSettings.instance }

    @Test
    fun keepsWhatItIsGiven() {
        settings.authToken = "abc"
        settings.deviceId = "device1"
        settings.driverId = "driver1"
        settings.setVehicleId("vehicle1")
        settings.sessionId = "session=xyz; Path=/; HttpOnly"
        settings.setCurrentVehicle(LatestVehicle("v1", "Car"))
        settings.setCurrentSession(Session("s1"))

        assertEquals("Bearer abc", settings.authToken)
        assertEquals("device1", settings.deviceId)
        assertEquals("driver1", settings.driverId)
        assertEquals("vehicle1", settings.vehicleId)
        assertEquals("session=xyz", settings.sessionId)
        assertEquals("{\"id\":\"v1\",\"name\":\"Car\"}", settings.currentVehicleString)
        assertEquals("{\"id\":\"s1\"}", settings.currentSessionString)

        settings.setCurrentVehicle(null)
        settings.setCurrentSession(null)
        // The cookie other=1 does not replace the stored session=xyz, so the setter keeps only
        // some cookies.
        settings.sessionId = "other=1"
        // Setting null leaves both JSON strings empty.
        assertEquals("", settings.currentVehicleString)
        assertEquals("", settings.currentSessionString)
        assertEquals("session=xyz", settings.sessionId)
    }

    @Test
    fun listenerHearsChangedKeys() {
        val keys = ArrayList<String>()
        settings.addListener { _, key -> keys.add(key!!) }
        settings.deviceId = "device2"
        settings.authToken = "token2"
        settings.sessionId = "session=new"
        settings.setVehicleId("vehicle2")
        settings.setCurrentSession(Session("s2"))

        // Keys arrive in setter order, and the keyX helpers test which setting a raw key names;
        // keys[1] is the token's key, not the device's.
        assertTrue(settings.keyDevice(keys[0]) && settings.keyToken(keys[1]) && settings.keyCookie(keys[2]))
        assertTrue(settings.keyVehicle(keys[3]) && settings.keySession(keys[4]) && !settings.keyDevice(keys[1]))
    }
}
