// Stand-in for the crash reporter's settings and their JSON transform.
package settings

import analytics.DefaultSettingsTransform
import org.json.JSONObject

class Settings(val expiresAtMillis: Long, val cacheDurationSeconds: Int, val collectReports: Boolean)

interface SettingsJsonTransform {
    fun buildFromJson(timeProvider: DefaultSettingsTransform, json: JSONObject): Settings
}
