// Stand-in for the measurement runtime: log channels, worker, preferences, config.
package analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AnalyticsRuntime(context: Context) {
    val log = AnalyticsLog()
    val worker = Worker()
    val prefs = AnalyticsPrefs(context)
    val config = Config()
    val clock: java.time.Clock = java.time.Clock.systemUTC()

    fun isDisabled() = !prefs.preferences.getBoolean("measurement_enabled", true)

    companion object {
        @JvmStatic
        fun checkComponent(component: Any?) {
            checkNotNull(component) { "Component not created" }
        }

        @JvmStatic
        fun checkPrefs(prefs: AnalyticsPrefs?) {
            checkNotNull(prefs) { "Preferences not created" }
        }
    }
}

// Monitored channels also keep their lines for upload; service channels log under "FA-SVC".
class AnalyticsLog {
    val monitored: MutableList<String> = Collections.synchronizedList(ArrayList())
    val error = LogChannel(this, Log.ERROR, false, true)
    val serviceError = LogChannel(this, Log.ERROR, true, true)
    val unmonitoredError = LogChannel(this, Log.ERROR, false, false)
    val warning = LogChannel(this, Log.WARN, false, true)
    val serviceWarning = LogChannel(this, Log.WARN, true, true)
    val unmonitoredWarning = LogChannel(this, Log.WARN, false, false)
    val info = LogChannel(this, Log.INFO, false, false)
    val debug = LogChannel(this, Log.DEBUG, false, false)
    val verbose = LogChannel(this, Log.VERBOSE, false, false)
}

class LogChannel(private val owner: AnalyticsLog, private val priority: Int, private val fromService: Boolean, private val monitored: Boolean) {
    fun log(message: String?) = write(message)
    fun logWithArg(arg: Any?, message: String?) = write(message, arg)
    fun logWithArgs(message: String?, arg1: Any?, arg2: Any?) = write(message, arg1, arg2)
    fun logWithArgs(message: String?, arg1: Any?, arg2: Any?, arg3: Any?) = write(message, arg1, arg2, arg3)

    private fun write(message: String?, vararg args: Any?) {
        val text = if (args.isEmpty()) "$message" else args.joinToString(", ", "$message: ")
        Log.println(priority, if (fromService) "FA-SVC" else "FA", text)
        if (monitored) owner.monitored.add(text)
    }
}

class Worker {
    @Volatile
    private var thread: Thread? = null
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "Measurement Worker").also { it.isDaemon = true; thread = it }
    }

    fun <T> run(task: () -> T): T = executor.submit(Callable(task)).get()

    fun checkOnWorkerThread() = check(Thread.currentThread() === thread) { "Call expected from worker thread" }
}

class AnalyticsPrefs(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE)
    val cachedParams = StringPref(preferences, "cached_params")
    val cachedParamsTimestamp = LongPref(preferences, "cached_params_timestamp")
}

class StringPref(private val preferences: SharedPreferences, private val key: String) {
    fun get(): String? = preferences.getString(key, null)
    fun set(value: String) = preferences.edit().putString(key, value).apply()
}

class LongPref(private val preferences: SharedPreferences, private val key: String) {
    fun get() = preferences.getLong(key, 0L)
    fun set(value: Long) = preferences.edit().putLong(key, value).apply()
}

class Flag(val name: String, val defaultValue: Long)

object ConfigFlags {
    val cachedParamsLifetime = Flag("measurement.cached_params_lifetime", 86_400_000L)
}

class Config {
    fun getLong(appId: String?, flag: Flag) = flag.defaultValue
}

class EventLogHelper(val owner: AnalyticsRuntime)

class EventLogger(val owner: AnalyticsRuntime) {
    /**
     * Only writes a debug line: the event is neither stored nor sent and the other arguments are
     * ignored, unlike the measurement SDK, which records it.
     */
    fun logEventInternal(origin: String, name: String, params: Bundle?, fromApp: Boolean, notifyListeners: Boolean, timestampMillis: Long) {
        owner.log.debug.logWithArgs("Logging event", origin, name, params)
    }
}

class AnalyticsService(val runtime: AnalyticsRuntime?, private val scheduler: Executor) {
    fun getScheduler() = scheduler
}
