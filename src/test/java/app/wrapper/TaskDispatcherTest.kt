package app.wrapper

import analytics.AnalyticsRuntime
import analytics.AnalyticsService
import analytics.ConfigFlags
import analytics.ConnectionCache
import analytics.ConsentStatus.DENIED
import analytics.ConsentStatus.GRANTED
import analytics.ConsentStatus.POLICY
import analytics.ConsentStatus.UNINITIALIZED
import analytics.DefaultSettingsTransform
import analytics.EventLogHelper
import analytics.EventLogger
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.os.RemoteException
import api.ParcelableRequest
import breadcrumbs.EventLoggerImpl
import clientimpl.ServiceClient
import com.google.android.gms.internal.measurement.MeasurementService
import com.google.android.gms.internal.measurement.k0_2
import com.google.android.gms.internal.measurement.n0_2
import component.ComponentSource
import components.ComponentSpec
import components.ComponentWrapper
import connection.Connection
import crash.CrashExecutors
import crash.CrashHandler
import crash.ReportController
import crash.ReportSender
import fragment.DialogScreen
import fragment.FragmentRegistry
import fragment.PermissionRequest
import http.EncodedParameterBuilder
import inject.DependencySource
import inject.FixedDependency
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.h_2
import androidx.lifecycle.u_2
import listeners.EventListener
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import pointer.PointerChange
import pointer.PointerInputEventData
import runtime.ContextHolder
import scheduling.SchedulerModule
import scheduling.WorkScheduler
import settings.Settings
import sparse.LongSparseMap
import sparse.SparseMarkers
import storage.EventDatabaseHelper
import store.DataState
import store.FinalState
import store.ReadErrorState
import store.UninitializedState
import support.NotificationData
import support.PointerInputEvent
import taskapi.TaskCompletion
import textio.StreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

// app.wrapper is instrumented so that its System.currentTimeMillis() reads Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.wrapper"])
class TaskDispatcherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val queue = ArrayDeque<Runnable>()

    private fun logs(tagPrefix: String) = ShadowLog.getLogs().filter { it.tag.startsWith(tagPrefix) }.map { "${it.tag} ${it.type} ${it.msg}" }

    @Test
    fun urlParameters() {
        val builder = EncodedParameterBuilder()
        val dispatcher = TaskDispatcher(builder)
        dispatcher.setHeaderValues("a b", listOf("x y", "1+2"))
        assertEquals(listOf("x+y", "1%2B2"), builder.getHeaderValues("a%20b"))
        assertEquals(listOf("x y", "1+2"), dispatcher.getHeaderValues("a b"))
        builder.setHeaderValues("c+d", listOf("e+f"))
        assertEquals(setOf("a b", "c+d"), dispatcher.names())
        assertEquals(mapOf("a b" to listOf("x y", "1+2"), "c+d" to listOf("e f")), dispatcher.getValues().associate { it.key to it.value })
    }

    @Test
    fun resolveContext() {
        val dispatcher = TaskDispatcher(11, ComponentSource { object : ComponentSpec {} })
        assertNotSame((dispatcher.resolveContext() as ComponentWrapper).component, (dispatcher.resolveContext() as ComponentWrapper).component)
        assertSame(context, TaskDispatcher(2, context).resolveContext())
    }

    @Test
    fun dialogViewCheck() {
        val owner = object : u_2 {}
        TaskDispatcher(0, DialogScreen(true)).e(null)
        TaskDispatcher(0, DialogScreen(false)).e(owner)
        assertThrows(IllegalStateException::class.java) { TaskDispatcher(0, DialogScreen(true)).e(owner) }
    }

    @Test
    fun permissionsResult() {
        val registry = FragmentRegistry()
        registry.activeFragments.active["b"] = Any()
        registry.pendingPermissionRequests.addAll(listOf(PermissionRequest("a"), PermissionRequest("b")))
        val dispatcher = TaskDispatcher(0, registry)
        dispatcher.onPermissionsResult(mapOf("CAMERA" to true))
        assertEquals("b", registry.pendingPermissionRequests.single().who)
        dispatcher.onPermissionsResult(mapOf("CAMERA" to false))
        dispatcher.onPermissionsResult(mapOf())
        assertEquals(
            listOf("FragmentManager 5 Permission request result delivered for unknown Fragment a", "FragmentManager 5 No permissions were requested for $dispatcher"),
            logs("FragmentManager")
        )
    }

    @Test
    fun closeConnections() {
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            val dispatcher = TaskDispatcher(27)
            val pool = dispatcher.delegate as ConnectionCache
            val idle = Connection(Socket(server.inetAddress, server.localPort))
            val busy = Connection(Socket(server.inetAddress, server.localPort)).apply { calls.add("call") }
            pool.put(idle)
            pool.put(busy)
            dispatcher.closeConnections()
            assertTrue(idle.socket!!.isClosed && idle.noNewExchanges && !busy.socket!!.isClosed)
            assertEquals(listOf(busy), pool.connections.toList())
            assertEquals(2, pool.cleanupQueue.scheduled.size)
            busy.calls.clear()
            dispatcher.closeConnections()
            assertTrue(busy.socket!!.isClosed && pool.connections.isEmpty() && pool.cleanupQueue.scheduled.isEmpty())
        }
    }

    @Test
    fun dependencies() {
        val scheduler = WorkScheduler { it.run() }
        assertSame(scheduler, (TaskDispatcher(3, DependencySource { scheduler }).get() as SchedulerModule).scheduler)
        assertSame(context, (TaskDispatcher(10, FixedDependency(context)).get() as ContextHolder).context)
        assertSame(scheduler, TaskDispatcher(14, scheduler).get())
        val dispatcher = TaskDispatcher(0, TaskDispatcher(0, context))
        val helper = dispatcher.get() as EventDatabaseHelper
        assertNotSame(helper, dispatcher.get())
        assertEquals(EventDatabaseHelper.SCHEMA_VERSION, helper.writableDatabase.version)
        assertTrue(context.getDatabasePath("com.google.android.datatransport.events").exists())
        helper.close()
    }

    private class ReadingBinder : Binder() {
        val reads = ArrayList<String>()
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface("test.IService")
            reads += "$code $flags ${reply == null} ${data.readInt()} ${data.readString()}"
            return true
        }
    }

    @Test
    fun transactWithParcel() {
        val binder = ReadingBinder()
        val completion = TaskCompletion()
        TaskDispatcher(0, ParcelableRequest("request")).transactWithParcel(ServiceClient(binder, "test.IService"), completion)
        TaskDispatcher(0, null).transactWithParcel(ServiceClient(binder, "test.IService"), TaskCompletion())
        assertEquals(listOf("1 1 true 1 request", "1 1 true 0 null"), binder.reads)
        assertTrue(completion.task.isComplete)
    }

    @Test
    fun transactFailureLeavesCompletionUnset() {
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw RemoteException("gone")
        }
        val completion = TaskCompletion()
        assertThrows(RemoteException::class.java) { TaskDispatcher(0, ParcelableRequest("r")).transactWithParcel(ServiceClient(binder, "d"), completion) }
        assertFalse(completion.task.isComplete)
    }

    @Test
    fun stateHolderKeepsHigherVersions() {
        val dispatcher = TaskDispatcher(12)
        assertSame(UninitializedState, dispatcher.getState())
        val third = DataState("a", 3)
        dispatcher.updateState(third)
        dispatcher.updateState(DataState("b", 2))
        dispatcher.updateState(DataState("c", 3))
        assertSame(third, dispatcher.getState())
        val fourth = DataState("d", 4)
        dispatcher.updateState(fourth)
        assertSame(fourth, dispatcher.getState())
    }

    @Test
    fun finalStateReplacedReadErrorKept() {
        val dispatcher = TaskDispatcher(12)
        dispatcher.updateState(FinalState(Exception()))
        val data = DataState("a", 1)
        dispatcher.updateState(data)
        assertSame(data, dispatcher.getState())
        val error = ReadErrorState(Exception(), 1)
        val other = TaskDispatcher(12)
        other.updateState(error)
        other.updateState(DataState("b", 9))
        assertSame(error, other.getState())
    }

    private val settingsJson = JSONObject("""{"settings_version":3,"cache_duration":60,"features":{"collect_reports":false}}""")

    @Test
    fun parseSettings() {
        val settings = TaskDispatcher(0, DefaultSettingsTransform()).parseSettings(settingsJson)
        assertEquals(60 to false, settings.cacheDurationSeconds to settings.collectReports)
    }

    @Test
    fun parseSettingsOtherVersions() {
        val dispatcher = TaskDispatcher(0, DefaultSettingsTransform())
        val settings = dispatcher.parseSettings(settingsJson.put("settings_version", 2))
        assertEquals(3600 to true, settings.cacheDurationSeconds to settings.collectReports)
        assertTrue(logs("FirebaseCrashlytics").single().startsWith("FirebaseCrashlytics 6 Could not determine SettingsJsonTransform for settings version 2."))
        assertThrows(JSONException::class.java) { dispatcher.parseSettings(JSONObject("{}")) }
    }

    @Test
    fun logAppEvent() {
        TaskDispatcher(0, EventLoggerImpl()).logAppEvent(Bundle().apply { putString("k", "v") })
        assertEquals(listOf("FirebaseCrashlytics 3 Logging event _ae from clx with params Bundle[{k=v}]"), logs("FirebaseCrashlytics"))
    }

    // One pointer at positionOnScreen - 100 locally; the calculator converts stored screen positions with - 50.
    private fun move(dispatcher: TaskDispatcher, uptime: Long, onScreen: Long, down: Boolean) = dispatcher.paths(
        PointerInputEvent(uptime, arrayListOf(PointerInputEventData(5, uptime, onScreen, onScreen - 100, down))), { it - 50 }
    ).changes[5] as PointerChange

    @Test
    fun pointerPaths() {
        val dispatcher = TaskDispatcher(18)
        val first = move(dispatcher, 100, 110, true)
        assertEquals(listOf(100L, 10L, false), listOf(first.previousUptime, first.previousPosition, first.previousDown))
        val second = move(dispatcher, 200, 130, true)
        assertEquals(listOf(100L, 60L, true, 30L), listOf(second.previousUptime, second.previousPosition, second.previousDown, second.position))
    }

    @Test
    fun releasedPointerMarkedDeleted() {
        val dispatcher = TaskDispatcher(18)
        val states = dispatcher.delegate as LongSparseMap
        move(dispatcher, 100, 110, true)
        assertTrue(move(dispatcher, 150, 120, false).previousDown)
        assertTrue(states.hasGarbage)
        assertSame(SparseMarkers.DELETED, states.values[0])
        assertFalse(move(dispatcher, 200, 130, true).previousDown)
    }

    @Test
    fun sendCrashReports() {
        val sender = ReportSender().apply { queued += "new" }
        val controller = ReportController(sender, CrashExecutors { queue.add(it) }).apply { pending += "old" }
        val task = TaskDispatcher(CrashHandler(controller), "crash").sendCrashReports(Settings(0, 60, true))
        queue.removeFirst().run()
        assertFalse(task.isComplete)
        queue.removeFirst().run()
        assertTrue(task.isComplete)
        assertEquals(listOf("old", "new"), sender.sent)
    }

    @Test
    fun sendCrashReportsWithoutSettings() {
        val sender = ReportSender().apply { queued += "new" }
        val task = TaskDispatcher(CrashHandler(ReportController(sender, CrashExecutors { queue.add(it) })), "crash").sendCrashReports(null)
        assertTrue(task.isComplete && queue.isEmpty() && sender.sent.isEmpty())
        assertEquals(listOf("FirebaseCrashlytics 5 Received null app settings, cannot send reports at crash time."), logs("FirebaseCrashlytics"))
    }

    // Registers on the service, failing first with the given number of RemoteExceptions.
    private class Service(var failures: Int) : MeasurementService {
        val registered = ArrayList<k0_2>()
        override fun registerOnMeasurementEventListener(listener: k0_2) {
            if (failures-- > 0) throw RemoteException()
            registered += listener
        }
    }

    @Test
    fun registerListener() {
        val service = Service(0)
        val measurement = n0_2(service) { queue.add(it) }
        TaskDispatcher(0, measurement).registerListener { _, _, _, _ -> }
        assertSame(measurement.c.single().second, service.registered.single())
        assertTrue(queue.isEmpty())
    }

    @Test
    fun registerListenerFallsThroughAndSkipsDuplicate() {
        val service = Service(1)
        val measurement = n0_2(service) { queue.add(it) }
        val dispatcher = TaskDispatcher(0, measurement)
        val listener = EventListener { _, _, _, _ -> }
        dispatcher.registerListener(listener)
        assertTrue(service.registered.isEmpty() && measurement.c.size == 1)
        queue.removeFirst().run()
        assertSame(measurement.c.single().second, service.registered.single())
        dispatcher.registerListener(listener)
        assertTrue(measurement.c.size == 1 && queue.isEmpty())
        assertEquals(
            listOf("FA 5 Failed to register event listener on calling thread. Trying again on the dynamite thread.", "FA 5 OnEventListener already registered."),
            logs("FA")
        )
    }

    @Test
    fun logEventByTypeLevels() {
        val dispatcher = TaskDispatcher(EventLogHelper(AnalyticsRuntime(context)))
        for (level in 1..6) dispatcher.logEventByType(level, "m$level", listOf(), false, true)
        assertEquals(listOf("FA 3 m1", "FA 6 m2", "FA 4 m3", "FA 2 m4", "FA 5 m5", "FA 4 m6"), logs("FA"))
    }

    @Test
    fun logEventByTypeChannelsAndArgs() {
        val runtime = AnalyticsRuntime(context)
        val dispatcher = TaskDispatcher(EventLogHelper(runtime))
        dispatcher.logEventByType(5, "unmonitored", listOf(), false, false)
        dispatcher.logEventByType(5, "service", listOf(), true, false)
        dispatcher.logEventByType(2, "monitored", listOf(1), false, true)
        dispatcher.logEventByType(2, "two", listOf(1, 2), true, true)
        dispatcher.logEventByType(2, "three", listOf(1, 2, 3), false, false)
        dispatcher.logEventByType(2, "four", listOf(1, 2, 3, 4), false, false)
        assertEquals(
            listOf("FA 5 unmonitored", "FA-SVC 5 service", "FA 6 monitored: 1", "FA-SVC 6 two: 1, 2", "FA 6 three: 1, 2, 3", "FA 6 four"),
            logs("FA")
        )
        assertEquals(listOf("service", "monitored: 1", "two: 1, 2"), runtime.log.monitored)
    }

    @Test
    fun logEventKind7() {
        val dispatcher = TaskDispatcher(EventLogger(AnalyticsRuntime(context)))
        dispatcher.logEvent("", "unused", Bundle())
        assertEquals(listOf("FA 3 Logging event: auto, _err, Bundle[{}]"), logs("FA"))
        assertThrows(IllegalStateException::class.java) { dispatcher.logEvent("app", "unused", null) }
    }

    @Test
    fun logEventOnService() {
        val dispatcher = TaskDispatcher(AnalyticsService(AnalyticsRuntime(context)) { queue.add(it) })
        dispatcher.logEvent("app", "event", null)
        dispatcher.logEvent(null, "lost", null)
        assertEquals(listOf("FA 6 AppId not known when logging event: lost"), logs("FA"))
        queue.single().run()
        assertEquals("FA 4 Logging event: app, event, null", logs("FA").last())
    }

    @Test
    fun cachedEventParams() {
        val runtime = AnalyticsRuntime(context)
        val dispatcher = TaskDispatcher(0, runtime)
        assertFalse(dispatcher.hasPendingUpload())
        runtime.worker.run { dispatcher.recordEventParams(Bundle().apply { putString("a", "1") }, "") }
        assertEquals("auto?a=1", runtime.prefs.cachedParams.get())
        assertTrue(dispatcher.hasPendingUpload())
        ShadowSystemClock.advanceBy(Duration.ofMillis(ConfigFlags.cachedParamsLifetime.defaultValue))
        assertFalse(dispatcher.shouldUpload())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertTrue(dispatcher.shouldUpload())
    }

    @Test
    fun recordEventParamsStoresNothing() {
        val runtime = AnalyticsRuntime(context)
        val dispatcher = TaskDispatcher(0, runtime)
        val params = Bundle().apply { putString("a", "1") }
        assertThrows(IllegalStateException::class.java) { dispatcher.recordEventParams(params, "app") }
        runtime.worker.run { dispatcher.recordEventParams(Bundle(), "app") }
        runtime.prefs.preferences.edit().putBoolean("measurement_enabled", false).commit()
        runtime.worker.run { dispatcher.recordEventParams(params, "app") }
        assertFalse(dispatcher.hasPendingUpload() || runtime.prefs.cachedParams.get() != null)
    }

    @Test
    fun consentStatus() {
        assertEquals(
            listOf(GRANTED, DENIED, POLICY, UNINITIALIZED, UNINITIALIZED, UNINITIALIZED),
            listOf("1", "0", "+", "x", "10", null).map { TaskDispatcher.fromStatusCode(it).delegate }
        )
    }

    @Test
    fun notificationKeepsBody() {
        val bundle = Bundle().apply {
            putString("gcm.n.body", "hello")
            putString("gcm.n.body_loc_args", """["a",1]""")
            putString("gcm.n.link", "app://open")
            putString("gcm.n.light_settings", """["#ff0000",1,2]""")
        }
        assertEquals("hello", TaskDispatcher(NotificationData(bundle)).delegate)
    }

    @Test
    fun streamReader() {
        assertEquals("héllo", (TaskDispatcher(h_2(ByteReadChannel("héllo"))).delegate as StreamReader).readText())
    }
}
