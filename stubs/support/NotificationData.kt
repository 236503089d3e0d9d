// Stand-in for the messaging library's notification parameters over a Bundle.
package support

import android.graphics.Color
import android.os.Bundle
import org.json.JSONArray

class NotificationData(private val bundle: Bundle) {
    // Keys may also come with the older "gcm.notification." prefix.
    fun getString(key: String): String? = bundle.getString(key) ?: bundle.getString(key.replace("gcm.n.", "gcm.notification."))
    fun getLocalizationKey(key: String) = getString(key + "_loc_key")
    fun getLocalizationArgs(key: String) = getJson(key + "_loc_args")?.let { args -> Array<Any?>(args.length()) { args.opt(it) } }
    fun getInteger(key: String) = getString(key)?.toIntOrNull()
    fun getBoolean(key: String) = getString(key).let { it == "1" || it.equals("true", true) }
    fun getEventTime() = getString("gcm.n.event_time")?.toLongOrNull()

    // [color, on millis, off millis]
    fun getLightSettings() = getJson("gcm.n.light_settings")?.let { intArrayOf(Color.parseColor(it.getString(0)), it.getInt(1), it.getInt(2)) }
    /**
     * A non-numeric entry throws here and any length passes; the library's NotificationParams
     * returns null for those and for fewer than two entries.
     */
    fun getVibrateTimings() = getJson("gcm.n.vibrate_timings")?.let { timings -> LongArray(timings.length()) { timings.getLong(it) } }

    // Malformed JSON counts as absent.
    private fun getJson(key: String) = getString(key)?.let { runCatching { JSONArray(it) }.getOrNull() }
}
