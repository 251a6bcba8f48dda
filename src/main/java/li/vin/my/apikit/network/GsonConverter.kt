/*
 * Holds one Gson instance with default settings, for shared use.
 */
package li.vin.my.apikit.network

import com.google.gson.Gson

object GsonConverter {
    val gsonConverter: Gson = Gson()
}
