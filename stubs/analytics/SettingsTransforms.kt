// Stand-in for the crash reporter's settings transforms: defaults, and version 3 read from JSON.
package analytics

import org.json.JSONObject
import settings.Settings
import settings.SettingsJsonTransform

open class DefaultSettingsTransform : SettingsJsonTransform {
    fun currentTimeMillis() = System.currentTimeMillis()

    override fun buildFromJson(timeProvider: DefaultSettingsTransform, json: JSONObject) = Settings(timeProvider.currentTimeMillis() + 3_600_000L, 3600, true)
}

class SettingsV3Transform : SettingsJsonTransform {
    override fun buildFromJson(timeProvider: DefaultSettingsTransform, json: JSONObject): Settings {
        val cacheDuration = json.optInt("cache_duration", 3600)
        val collectReports = json.optJSONObject("features")?.optBoolean("collect_reports", true) ?: true
        return Settings(timeProvider.currentTimeMillis() + cacheDuration * 1000L, cacheDuration, collectReports)
    }
}
