/*
 * Robolectric tests of TaskDispatcher built around many different delegates. Each test constructs
 * it with the argument shown and checks one behavior through the given objects, its delegate, or
 * Robolectric's log. Fake executors push their Runnables onto the shared queue, so tests run them
 * one by one in a chosen order.
 */
package app.wrapper

import analytics.*
import analytics.ConsentStatus.*
import android.app.Dialog
import android.os.*
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import api.ParcelableRequest
import breadcrumbs.EventLoggerImpl
import clientimpl.ServiceClient
import com.google.android.gms.internal.measurement.*
import component.ComponentSource
import components.*
import connection.Connection
import crash.*
import fragment.*
import http.EncodedParameterBuilder
import inject.*
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.InputAdapter
import listeners.EventListener
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import pointer.*
import runtime.ContextHolder
import scheduling.*
import settings.Settings
import sparse.*
import storage.EventDatabaseHelper
import store.*
import support.*
import taskapi.TaskCompletion
import textio.StreamReader
import java.net.*
import java.time.Duration

// app.wrapper is instrumented so that its System.currentTimeMillis() reads Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.wrapper"])
class TaskDispatcherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val queue = ArrayDeque<Runnable>()
    private val params = Bundle().apply { putString("a", "1") }

    /**
     * Each entry renders as tag, android.util.Log priority and message: 2 verbose, 3 debug, 4
     * info, 5 warn, 6 error.
     */
    private fun logs(tagPrefix: String) = ShadowLog.getLogs().filter { it.tag.startsWith(tagPrefix) }.map { "${it.tag} ${it.type} ${it.msg}" }

    @Test fun urlParameters() {
        val builder = EncodedParameterBuilder()
        val dispatcher = TaskDispatcher(builder)
        // In the builder, names are percent-encoded (space to %20) and values form-encoded (space
        // to +, + to %2B). Reading through the dispatcher decodes them back.
        dispatcher.setHeaderValues("a b", listOf("x y", "1+2"))
        assertEquals(listOf("x+y", "1%2B2"), builder.getHeaderValues("a%20b"))
        assertEquals(listOf("x y", "1+2"), dispatcher.getHeaderValues("a b"))
        // Written raw: the name keeps its +, but the value decodes + as a space, giving "e f".
        builder.setHeaderValues("c+d", listOf("e+f"))
        assertEquals(setOf("a b", "c+d"), dispatcher.names())
        assertEquals(mapOf("a b" to listOf("x y", "1+2"), "c+d" to listOf("e f")), dispatcher.getValues().associate { it.key to it.value })
    }

    @Test fun resolveContext() {
        val dispatcher = TaskDispatcher(11, ComponentSource { object : ComponentSpec {} })
        // Each resolve asks the ComponentSource again, so the two components differ; with a plain
        // Context, the context itself comes back.
        assertNotSame((dispatcher.resolveContext() as ComponentWrapper).component, (dispatcher.resolveContext() as ComponentWrapper).component)
        assertSame(context, TaskDispatcher(2, context).resolveContext())
    }

    @Test fun dialogViewCheck() {
        // Its lifecycle getter throws, so these calls pass only if onChanged never reads it.
        val owner = object : LifecycleOwner { override val lifecycle: Lifecycle get() = TODO() }
        // A null owner and DialogScreen(false) leave the screen untouched; DialogScreen(true)
        // without a view throws.
        TaskDispatcher(0, DialogScreen(true)).onChanged(null)
        TaskDispatcher(0, DialogScreen(false)).onChanged(owner)
        assertThrows(IllegalStateException::class.java) { TaskDispatcher(0, DialogScreen(true)).onChanged(owner) }
        val fragment = DialogScreen(true).apply { view = View(context); dialog = Dialog(context) }
        TaskDispatcher(0, fragment).onChanged(owner)
        assertSame(fragment.view, fragment.dialog!!.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    }

    @Test fun permissionsResult() {
        val registry = FragmentRegistry()
        registry.activeFragments.active["b"] = Any()
        registry.pendingPermissionRequests.addAll(listOf(PermissionRequest("a"), PermissionRequest("b")))
        val dispatcher = TaskDispatcher(0, registry)
        // The oldest pending request, for a, is taken first. Since a is not an active fragment, a
        // warning is logged and b stays queued.
        dispatcher.onPermissionsResult(mapOf("CAMERA" to true))
        assertEquals("b", registry.pendingPermissionRequests.single().who)
        // Now b, which is active, takes the result silently; the empty result after it finds
        // nothing pending and logs that.
        dispatcher.onPermissionsResult(mapOf("CAMERA" to false))
        dispatcher.onPermissionsResult(mapOf())
        val expected = listOf("Permission request result delivered for unknown Fragment a", "No permissions were requested for $dispatcher")
        assertEquals(expected.map { "FragmentManager 5 $it" }, logs("FragmentManager"))
    }

    @Test fun closeConnections() {
        ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
            val dispatcher = TaskDispatcher(27)
            val pool = dispatcher.delegate as ConnectionCache
            val idle = Connection(Socket(server.inetAddress, server.localPort))
            val busy = Connection(Socket(server.inetAddress, server.localPort)).apply { calls.add("call") }
            pool.put(idle)
            pool.put(busy)
            // Only the connection with no calls is closed and marked for no new exchanges; the
            // busy one stays pooled.
            dispatcher.closeConnections()
            assertTrue(idle.socket!!.isClosed && idle.noNewExchanges && !busy.socket!!.isClosed)
            assertEquals(listOf(busy), pool.connections.toList())
            assertEquals(2, pool.cleanupQueue.scheduled.size)
            busy.calls.clear()
            // Once its calls are cleared, the second pass closes it too, leaving the pool and
            // cleanup queue empty.
            dispatcher.closeConnections()
            assertTrue(busy.socket!!.isClosed && pool.connections.isEmpty() && pool.cleanupQueue.scheduled.isEmpty())
        }
    }

    @Test fun dependencies() {
        val scheduler = WorkScheduler { it.run() }
        // Each wrapper hands back what it was given: the DependencySource's scheduler, the fixed
        // context, or the scheduler itself.
        assertSame(scheduler, (TaskDispatcher(3, DependencySource { scheduler }).get() as SchedulerModule).scheduler)
        assertSame(context, (TaskDispatcher(10, FixedDependency(context)).get() as ContextHolder).context)
        assertSame(scheduler, TaskDispatcher(14, scheduler).get())
        // A dispatcher over a context-backed dispatcher yields a new EventDatabaseHelper on every
        // get.
        val dispatcher = TaskDispatcher(0, TaskDispatcher(0, context))
        val helper = dispatcher.get() as EventDatabaseHelper
        assertNotSame(helper, dispatcher.get())
        assertEquals(EventDatabaseHelper.SCHEMA_VERSION, helper.writableDatabase.version)
        assertTrue(context.getDatabasePath("com.google.android.datatransport.events").exists())
        helper.close()
    }

    // The service side: reads each transaction's parcel, or fails.
    private class ServiceBinder(val fails: Boolean) : Binder() {
        val reads = ArrayList<String>()
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (fails) throw RemoteException()
            data.enforceInterface("test.IService")
            // Records the code, the flags, whether a reply parcel exists, and the int and string
            // read after the interface token.
            return reads.add("$code $flags ${reply == null} ${data.readInt()} ${data.readString()}")
        }
    }

    @Test fun transactWithParcel() {
        val binder = ServiceBinder(false)
        val completion = TaskCompletion()
        // Flags 1 is IBinder.FLAG_ONEWAY, and no reply parcel is passed. A request is written as 1
        // and then its string; null is written as 0 with nothing after, which reads back as null.
        TaskDispatcher(0, ParcelableRequest("request")).transactWithParcel(ServiceClient(binder, "test.IService"), completion)
        TaskDispatcher(0, null).transactWithParcel(ServiceClient(binder, "test.IService"), TaskCompletion())
        assertEquals(listOf("1 1 true 1 request", "1 1 true 0 null"), binder.reads)
        assertTrue(completion.task.isComplete)
        val unset = TaskCompletion()
        // A failing binder's RemoteException propagates, and the completion is never set.
        assertThrows(RemoteException::class.java) { TaskDispatcher(0, null).transactWithParcel(ServiceClient(ServiceBinder(true), "test.IService"), unset) }
        assertFalse(unset.task.isComplete)
    }

    @Test fun updateStateRules() {
        val dispatcher = TaskDispatcher(12)
        assertSame(UninitializedState, dispatcher.getState())
        dispatcher.updateState(FinalState(Exception()))
        val third = DataState("a", 3)
        val fourth = DataState("d", 4)
        for (state in listOf(third, DataState("b", 2), DataState("c", 3))) dispatcher.updateState(state)
        // Uninitialized and then Final were replaced, the later versions 2 and 3 were not.
        assertSame(third, dispatcher.getState())
        // Version 4 is higher than the held 3, so it replaces it.
        dispatcher.updateState(fourth)
        assertSame(fourth, dispatcher.getState())
        val error = ReadErrorState(Exception(), 1)
        val other = TaskDispatcher(12)
        other.updateState(error)
        // A read error is kept even when a DataState with a higher version follows.
        other.updateState(fourth)
        assertSame(error, other.getState())
    }

    private val settingsJson = JSONObject("""{"settings_version":3,"cache_duration":60,"features":{"collect_reports":false}}""")

    @Test fun parseSettings() {
        val dispatcher = TaskDispatcher(0, DefaultSettingsTransform())
        val v3 = dispatcher.parseSettings(settingsJson)
        // put changes settingsJson in place, so v3 must be parsed before this line.
        val v2 = dispatcher.parseSettings(settingsJson.put("settings_version", 2))
        // Version 3 reads cache_duration 60 and features.collect_reports false. Version 2 has no
        // transform and falls back to 3600 seconds and true.
        assertEquals(listOf(60, false, 3600, true), listOf(v3.cacheDurationSeconds, v3.collectReports, v2.cacheDurationSeconds, v2.collectReports))
        assertTrue(logs("FirebaseCrashlytics").single().startsWith("FirebaseCrashlytics 6 Could not determine SettingsJsonTransform for settings version 2."))
        // An empty document throws JSONException instead of falling back.
        assertThrows(JSONException::class.java) { dispatcher.parseSettings(JSONObject("{}")) }
    }

    @Test fun logAppEvent() {
        TaskDispatcher(0, EventLoggerImpl()).logAppEvent(params)
        assertEquals(listOf("FirebaseCrashlytics 3 Logging event _ae from clx with params Bundle[{a=1}]"), logs("FirebaseCrashlytics"))
    }

    // Pointer 5 at positionOnScreen - 100 locally; the calculator converts stored screen positions with - 50.
    private fun move(dispatcher: TaskDispatcher, uptime: Long, onScreen: Long, down: Boolean) = dispatcher.paths(
        PointerInputEvent(uptime, arrayListOf(PointerInputEventData(5, uptime, onScreen, onScreen - 100, down))), { it - 50 }
    ).changes[5] as PointerChange

    @Test fun pointerPaths() {
        val dispatcher = TaskDispatcher(18)
        // With no state yet, the previous uptime and position take the current ones: 100, and
        // local 110 - 100 = 10. The previous down is false.
        val first = move(dispatcher, 100, 110, true)
        assertEquals(listOf(100L, 10L, false), listOf(first.previousUptime, first.previousPosition, first.previousDown))
        // Now the stored screen position 110 converts to 110 - 50 = 60, and the current local
        // position is 130 - 100 = 30.
        val second = move(dispatcher, 200, 130, true)
        assertEquals(listOf(100L, 60L, true, 30L), listOf(second.previousUptime, second.previousPosition, second.previousDown, second.position))
        // An up event still reports the previous down, then drops pointer 5's record.
        assertTrue(move(dispatcher, 250, 140, false).previousDown)
        val states = dispatcher.delegate as LongSparseMap
        // The drop is lazy: the slot is marked DELETED and the map is flagged for compaction.
        assertTrue(states.hasGarbage && states.values[0] === SparseMarkers.DELETED)
        assertFalse(move(dispatcher, 300, 150, true).previousDown)
    }

    /**
     * sender already holds a queued report and controller a pending one, so the sent order shows
     * which goes first.
     */
    private val sender = ReportSender().apply { queued += "new" }
    private val controller = ReportController(sender, CrashExecutors { queue.add(it) }).apply { pending += "old" }

    @Test fun sendCrashReports() {
        val dispatcher = TaskDispatcher(CrashHandler(controller), "crash")
        assertTrue(dispatcher.sendCrashReports(null).isComplete && queue.isEmpty())
        assertEquals(listOf("FirebaseCrashlytics 5 Received null app settings, cannot send reports at crash time."), logs("FirebaseCrashlytics"))
        val task = dispatcher.sendCrashReports(Settings(0, 60, true))
        // Two tasks go through the executor. The returned task completes only after the second has
        // run, and pending reports precede queued ones.
        queue.removeFirst().run()
        assertFalse(task.isComplete)
        queue.removeFirst().run()
        assertTrue(task.isComplete)
        assertEquals(listOf("old", "new"), sender.sent)
    }

    // Registers listeners after failing the given number of times.
    private class Service(var failures: Int) : MeasurementService {
        val registered = ArrayList<EventListenerWrapper>()
        override fun registerOnMeasurementEventListener(listener: EventListenerWrapper) {
            // Post-decrement: with failures at 1 the first call throws and later calls succeed.
            if (failures-- > 0) throw RemoteException()
            registered += listener
        }
    }

    @Test fun registerListener() {
        val service = Service(0)
        val measurement = MeasurementClient(service) { queue.add(it) }
        val dispatcher = TaskDispatcher(0, measurement)
        val listener = EventListener { _, _, _, _ -> }
        dispatcher.registerListener(listener)
        assertSame(measurement.listeners.single().second, service.registered.single())
        dispatcher.registerListener(listener)
        service.failures = 1
        // This registration fails on the calling thread; the listener is still kept locally and a
        // retry is posted to queue.
        dispatcher.registerListener { _, _, _, _ -> }
        assertTrue(service.registered.size == 1 && measurement.listeners.size == 2)
        queue.single().run()
        assertSame(measurement.listeners[1].second, service.registered[1])
        val logged = logs("FA")
        assertEquals("FA 5 OnEventListener already registered.", logged[0])
        assertTrue(logged.size == 2 && logged[1].startsWith("FA 5 Failed to register event listener on calling thread."))
    }

    @Test fun logEventByType() {
        val runtime = AnalyticsRuntime(context)
        val dispatcher = TaskDispatcher(EventLogHelper(runtime))
        // Levels 1 to 6 map to log priorities 3, 6, 4, 2, 5 and 4. In these calls, only levels 2
        // and 5 with one flag set reach runtime.log.monitored.
        for (level in 1..6) dispatcher.logEventByType(level, "m$level", listOf(), false, true)
        dispatcher.logEventByType(5, "unmonitored", listOf(1), false, false)
        // The first flag sends the line to the FA-SVC tag; arguments are appended after a colon,
        // separated by commas.
        dispatcher.logEventByType(5, "service", listOf(1, 2), true, false)
        dispatcher.logEventByType(2, "three", listOf(1, 2, 3), true, true)
        // With four arguments, as here, only the message is logged.
        dispatcher.logEventByType(2, "four", listOf(1, 2, 3, 4), false, false)
        val levels = listOf("FA 3 m1", "FA 6 m2", "FA 4 m3", "FA 2 m4", "FA 5 m5", "FA 4 m6")
        val channels = listOf("FA 5 unmonitored: 1", "FA-SVC 5 service: 1, 2", "FA-SVC 6 three: 1, 2, 3", "FA 6 four")
        assertEquals(levels + channels, logs("FA"))
        assertEquals(listOf("m2", "m5", "service: 1, 2", "three: 1, 2, 3"), runtime.log.monitored)
    }

    @Test fun logEventKind7() {
        val dispatcher = TaskDispatcher(EventLogger(AnalyticsRuntime(context)))
        // An empty origin is logged as auto, and the event name shows as _err rather than the name
        // passed.
        dispatcher.logEvent("", "unused", params)
        assertEquals(listOf("FA 3 Logging event: auto, _err, Bundle[{a=1}]"), logs("FA"))
        assertThrows(IllegalStateException::class.java) { dispatcher.logEvent("app", "unused", null) }
    }

    @Test fun logEventOnService() {
        val dispatcher = TaskDispatcher(AnalyticsService(AnalyticsRuntime(context)) { queue.add(it) })
        dispatcher.logEvent("app", "event", null)
        // With a null origin, an error is logged at once and nothing is queued. The named app's
        // event is queued and logged only when run.
        dispatcher.logEvent(null, "lost", null)
        assertEquals(listOf("FA 6 AppId not known when logging event: lost"), logs("FA"))
        queue.single().run()
        assertEquals("FA 4 Logging event: app, event, null", logs("FA").last())
    }

    @Test fun cachedEventParams() {
        val runtime = AnalyticsRuntime(context)
        val dispatcher = TaskDispatcher(0, runtime)
        // Off the runtime's worker the call throws; the following calls run on the worker.
        assertThrows(IllegalStateException::class.java) { dispatcher.recordEventParams(params, "app") }
        runtime.worker.run { dispatcher.recordEventParams(Bundle(), "app") }
        assertFalse(dispatcher.hasPendingUpload())
        runtime.worker.run { dispatcher.recordEventParams(params, "") }
        assertTrue(dispatcher.hasPendingUpload())
        // At exactly the configured lifetime no upload is due yet. One millisecond more makes it
        // due, so the check is strictly greater.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ConfigFlags.cachedParamsLifetime.defaultValue))
        assertFalse(dispatcher.shouldUpload())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        assertTrue(dispatcher.shouldUpload())
        // With measurement disabled, the params are cached in preferences, here as auto?a=1.
        runtime.prefs.preferences.edit().putBoolean("measurement_enabled", false).commit()
        runtime.worker.run { dispatcher.recordEventParams(params, "app") }
        assertEquals("auto?a=1", runtime.prefs.cachedParams.get())
    }

    @Test fun consentStatus() {
        // Only the single characters 1, 0 and + map to a status; anything else, including 10 and
        // null, is UNINITIALIZED.
        val statuses = listOf("1", "0", "+", "x", "10", null).map { TaskDispatcher.fromStatusCode(it).delegate }
        assertEquals(listOf(GRANTED, DENIED, POLICY, UNINITIALIZED, UNINITIALIZED, UNINITIALIZED), statuses)
    }

    @Test fun notificationKeepsBody() {
        val bundle = Bundle().apply {
            putString("gcm.n.body", "hello")
            putString("gcm.n.body_loc_args", """["a",1]""")
            putString("gcm.n.link", "app://open")
        }
        assertEquals("hello", TaskDispatcher(NotificationData(bundle)).delegate)
    }

    @Test fun streamReader() {
        // The two-byte é survives the round trip from byte channel to reader.
        assertEquals("héllo", (TaskDispatcher(InputAdapter(ByteReadChannel("héllo"))).delegate as StreamReader).readText())
    }
}
