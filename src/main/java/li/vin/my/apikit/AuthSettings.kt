/*
 * Persists the API Kit's login and selection state (bearer token, session cookie, device, driver
 * and vehicle ids, and JSON snapshots of the current vehicle and session) in a private
 * SharedPreferences file. Callers must call getInstance(context) once before any use of instance,
 * which throws until then. Every setter writes through one shared Editor and commits
 * synchronously, so a value can be read back at once. Listeners added through addListener can use
 * the key* predicates to tell which setting changed.
 */
package li.vin.my.apikit

import android.content.Context
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import com.google.gson.Gson
import li.vin.my.apikit.models.LatestVehicle
import li.vin.my.apikit.models.Session

/**
 * This class is a centralized location for managing API Kit settings that should be cached between sessions or app startups.
 */
class AuthSettings private constructor(appContext: Context) {
    private val sharedPreferences = appContext.getSharedPreferences("li.vin.net.Vinli", Context.MODE_PRIVATE)
    /**
     * One Editor is kept for the life of the singleton and reused by every setter; each put is
     * committed right away rather than batched.
     */
    private val editor = sharedPreferences.edit()
    /**
     * Listeners get the raw preference key, which can be tested with the key* methods below.
     */
    fun addListener(listener: OnSharedPreferenceChangeListener) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    var authToken: String
        get() {
            // When the key is missing, the default "" is returned, so the result is "Bearer " with
            // nothing after it.
            val token = sharedPreferences.getString(AUTH_TOKEN, "")
            return if (token != null) "Bearer " + token else "Bearer"
        }
        set(value) {
           setEditPreferenceString(AUTH_TOKEN, value)
        }
    val vehicleId:String
        get(){
            return sharedPreferences.getString(VEHICLE_ID,"") ?: ""
        }

    var deviceId:String
        get() {
           return sharedPreferences.getString(DEVICE_ID,"") ?: ""
        }
        set(value){
           setEditPreferenceString(DEVICE_ID,value)
        }

    var driverId:String
        get() {
            return sharedPreferences.getString(DRIVER_ID,"") ?: ""
        }
        set(value){
            setEditPreferenceString(DRIVER_ID,value)
        }

    var sessionId: String
        get() {
            return sharedPreferences.getString(COOKIE, "") ?: ""
        }
        set(value){
            // Keeps only the "session=..." part of the cookie header
            var cookie: String = value
            val start = cookie.indexOf("session=")
            if (start != -1) {
                // The search for ";" starts at the session key, so semicolons in earlier cookies
                // do not cut the value short.
                var end = cookie.indexOf(";",start)
                if (end == -1)
                    end = cookie.length
                cookie = "session=" + cookie.substring(start + "session=".length, end).trim { it <= ' ' }
                setEditPreferenceString(COOKIE,cookie)
            }

        }
    val currentVehicleString:String
        get() {
            return sharedPreferences.getString(VEHICLE,"") ?: ""
        }
    val currentSessionString:String
        get() {
            return sharedPreferences.getString(SESSION,"") ?: ""
        }


    fun setVehicleId(value:String){
        setEditPreferenceString(VEHICLE_ID,value)
    }

    /**
     * Passing null stores "", so currentVehicleString then reads back as empty rather than as
     * JSON.
     */
    fun setCurrentVehicle(value: LatestVehicle?){
        if (value!=null){
            setEditPreferenceString(VEHICLE,Gson().toJson(value))
        }else
            setEditPreferenceString(VEHICLE,"")
    }

    /**
     * Works the same way as setCurrentVehicle: a session is serialized with Gson, and null clears
     * it to "".
     */
    fun setCurrentSession(value: Session?){
        if (value!=null){
            setEditPreferenceString(SESSION,Gson().toJson(value))
        }else
            setEditPreferenceString(SESSION,"")
    }

    /**
     * The key predicates take the key passed to an OnSharedPreferenceChangeListener callback;
     * keyVehicle matches the vehicle-id key, not the serialized vehicle.
     */
    fun keySession(key:String):Boolean{
        return SESSION==key
    }
    fun keyVehicle(key: String):Boolean{
        return VEHICLE_ID==key
    }
    fun keyDevice(key: String):Boolean{
        return DEVICE_ID==key
    }
    fun keyCookie(key:String):Boolean{
        return COOKIE==key
    }
    fun keyToken(key: String):Boolean{
        return AUTH_TOKEN==key
    }

    private fun setEditPreferenceStringSet(fileKey: String, fileValue: Set<String>) {
        editor.putStringSet(fileKey, fileValue)
        editor.commit()
    }

    private fun setEditPreferenceString(fileKey: String, fileValue: String) {
        editor.putString(fileKey, fileValue)
        editor.commit()
    }

    private fun setEditPreferenceBoolean(fileKey: String, fileValue: Boolean) {
        editor.putBoolean(fileKey, fileValue)
        editor.commit()
    }

    private fun setEditPreferenceInt(fileKey: String, fileValue: Int) {
        editor.putInt(fileKey, fileValue)
        editor.commit()
    }

    private fun setEditPreferenceLong(fileKey: String, fileValue: Long) {
        editor.putLong(fileKey, fileValue)
        editor.commit()
    }

    companion object {
        private const val AUTH_TOKEN = "AUTH_TOKEN"
        private const val DEVICE_ID = "DEVICE_ID"
        private const val VEHICLE_ID = "VEHICLE_ID"
        private const val COOKIE = "cookie"
        private const val VEHICLE= "VEHICLE"
        private const val SESSION= "SESSION"
        private const val DRIVER_ID="DRIVER_ID"

        /**
         * The process-wide instance is created lazily by the first getInstance call and is never
         * reset.
         */
        private var settings: AuthSettings? = null
        val instance: AuthSettings
            get() {
                if (settings == null)
                    throw IllegalArgumentException("No Context set in AuthSettings")
                return settings!!
            }

        /**
         * A non-null context is required on every call, even after the instance exists; later
         * contexts are ignored.
         */
        fun getInstance(context: Context?): AuthSettings {
            if (context == null)
                throw IllegalArgumentException("No Context set in AuthSettings")

            if (settings == null)
                settings = AuthSettings(context)

            return settings!!
        }
    }
}
