/*
 * One class acts as many unrelated adapters: the integer kind chosen at construction and the
 * delegate object stored beside it decide which of its interface methods can be used. Methods
 * recover their inputs by casting delegate to the type they need. Only resolveContext, get and
 * logEvent branch on kind. Every other method casts delegate directly, so calling it on an
 * instance built for another kind ends in a ClassCastException. Some delegates carry state between
 * calls: the pointer-state map read and updated by paths, the state holder shared by getState and
 * updateState, the connection pool emptied by closeConnections, and the cached-parameter timestamp
 * written by recordEventParams and read by shouldUpload.
 */
package app.wrapper

import analytics.AnalyticsRuntime
import analytics.AnalyticsService
import analytics.ConfigFlags
import analytics.ConnectionCache
import analytics.ConsentCodes
import analytics.ConsentStatus
import analytics.DefaultSettingsTransform
import analytics.EventLogHelper
import analytics.EventLogger
import analytics.LogChannel
import analytics.SettingsV3Transform

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BadParcelableException
import android.os.Bundle
import android.os.IBinder
import android.os.NetworkOnMainThreadException
import android.os.Parcel
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.util.Pair

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.impl.WorkDatabase

import api.ParcelableRequest

import breadcrumbs.EventLoggerImpl

import clientimpl.ServiceClient
import clientimpl.ServiceStub

import codec.ParameterCodec

import com.google.android.gms.internal.measurement.BaseProxy
import com.google.android.gms.internal.measurement.EventListenerWrapper
import com.google.android.gms.internal.measurement.MeasurementClient
import com.google.android.gms.internal.measurement.RegisterListenerAction
import com.google.android.gms.tasks.Task

import component.ComponentProvider
import component.ComponentSource

import components.ComponentSpec
import components.ComponentWrapper

import containers.SortedArrays

import context.ContextSource

import crash.CrashHandler
import crash.ReportController

import events.AnalyticsEventLogger

import flow.MutableStateHolder
import flow.StateHolders

import flowinternal.Symbols

import fragment.DialogScreen
import fragment.FragmentRegistry

import http.EncodedParameterBuilder
import http.ParameterBuilder
import http.decodeUrlQueryComponent
import http.encodeUrlParameter

import inject.DependencyFactory
import inject.DependencySource
import inject.FixedDependency

import io.ktor.utils.io.jvm.javaio.InputAdapter

import layout.PositionCalculator

import listeners.EventListener

import pointer.InternalPointerEvent
import pointer.PointerChange
import pointer.PointerState

import remote.RemoteCall

import results.ResultCallback
import results.TaskUtils

import runtime.ContextHolder

import scheduling.SchedulerModule
import scheduling.WorkScheduler

import settings.Settings
import settings.SettingsJsonTransform

import sparse.LongSparseMap
import sparse.SparseMarkers

import storage.EventDatabaseHelper

import store.DataState
import store.FinalState
import store.ReadErrorState
import store.State
import store.UninitializedState

import support.NotificationData
import support.PointerInputEvent

import taskapi.SuccessHandler
import taskapi.TaskCompletion

import taskrunner.TaskScheduler

import tasks.LogEventTask

import textio.StreamReader

import util.IoUtils

import java.net.Socket
import java.util.Arrays
import java.util.Objects
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Multi-purpose adapter; [kind] selects which behaviour applies to the wrapped [delegate].
 */
class TaskDispatcher : DependencyFactory<Any?>, ComponentProvider, ContextSource, Observer<LifecycleOwner?>,
    ResultCallback<Map<String, Boolean>>, AnalyticsEventLogger, ParameterBuilder, SuccessHandler<Settings?, Void?>,
    RemoteCall<ServiceClient, TaskCompletion> {

    /**
     * Set once by a constructor: 6, 7, 8, 21, 1, 22, 25 and 24 by the typed constructors, any
     * value through the generic ones, and 5 by fromStatusCode.
     */
    @JvmField
    val kind: Int

    /**
     * Its runtime type has to match the methods later called on this instance, because each method
     * casts it unchecked.
     */
    @JvmField
    val delegate: Any?

    constructor(kind: Int, delegate: Any?) {
        // Nothing here checks that delegate fits kind; a mismatch only shows up when a method
        // casts it.
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * requireNonNull throws before the field is assigned, so a kind 6 instance never holds a null
     * helper; the kind 7 and kind 8 constructors below follow the same rule.
     */
    constructor(helper: EventLogHelper?) {
        kind = 6
        Objects.requireNonNull(helper)
        delegate = helper
    }

    constructor(logger: EventLogger?) {
        kind = 7
        Objects.requireNonNull(logger)
        delegate = logger
    }

    constructor(service: AnalyticsService?) {
        kind = 8
        Objects.requireNonNull(service)
        delegate = service
    }

    constructor(encodedParametersBuilder: EncodedParameterBuilder) {
        kind = 21
        delegate = encodedParametersBuilder
    }

    constructor(workDatabase: WorkDatabase) {
        kind = 1
        delegate = workDatabase
    }

    constructor(kind: Int) {
        this.kind = kind
        // The delegate is built here: kind 12 gets a state holder starting at UninitializedState
        // for getState and updateState, 18 an empty LongSparseMap with capacity 10 for paths, and
        // 27 a ConnectionCache for closeConnections. Every other kind gets an empty HashSet.
        delegate = when (kind) {
            12 -> StateHolders.create(UninitializedState)
            18 -> LongSparseMap(10)
            27 -> ConnectionCache(TaskScheduler.DEFAULT, TimeUnit.MINUTES)
            else -> HashSet<Any?>()
        }
    }

    /**
     * The handler becomes the delegate that sendCrashReports later casts to CrashHandler.
     */
    constructor(handler: CrashHandler?, name: String?) {
        kind = 22
        delegate = handler
    }

    constructor(stream: InputAdapter) {
        kind = 25
        // The delegate is the UTF-8 reader wrapping the stream, not the stream itself.
        delegate = StreamReader(stream, Charsets.UTF_8)
    }

    constructor(notification: NotificationData) {
        kind = 24
        notification.getString("gcm.n.title")
        notification.getLocalizationKey("gcm.n.title")
        val titleArgs = notification.getLocalizationArgs("gcm.n.title")
        if (titleArgs != null) {
            val titleStrings = arrayOfNulls<String>(titleArgs.size)
            for (i in titleArgs.indices) {
                titleStrings[i] = titleArgs[i].toString()
            }
        }
        // The body text becomes the delegate for kind 24.
        delegate = notification.getString("gcm.n.body")
        notification.getLocalizationKey("gcm.n.body")
        val bodyArgs = notification.getLocalizationArgs("gcm.n.body")
        if (bodyArgs != null) {
            val bodyStrings = arrayOfNulls<String>(bodyArgs.size)
            for (i in bodyArgs.indices) {
                bodyStrings[i] = bodyArgs[i].toString()
            }
        }
        notification.getString("gcm.n.icon")
        if (TextUtils.isEmpty(notification.getString("gcm.n.sound2"))) {
            notification.getString("gcm.n.sound")
        }
        notification.getString("gcm.n.tag")
        notification.getString("gcm.n.color")
        notification.getString("gcm.n.click_action")
        notification.getString("gcm.n.android_channel_id")
        // TextUtils.isEmpty treats null and "" alike, so the generic link key is read only when
        // the platform-specific one is missing or blank.
        var link = notification.getString("gcm.n.link_android")
        if (TextUtils.isEmpty(link)) {
            link = notification.getString("gcm.n.link")
        }
        if (!TextUtils.isEmpty(link)) {
            Uri.parse(link)
        }
        notification.getString("gcm.n.image")
        notification.getString("gcm.n.ticker")
        notification.getInteger("gcm.n.notification_priority")
        notification.getInteger("gcm.n.visibility")
        notification.getInteger("gcm.n.notification_count")
        notification.getBoolean("gcm.n.sticky")
        notification.getBoolean("gcm.n.local_only")
        notification.getBoolean("gcm.n.default_sound")
        notification.getBoolean("gcm.n.default_vibrate_timings")
        notification.getBoolean("gcm.n.default_light_settings")
        notification.getEventTime()
        notification.getLightSettings()
        notification.getVibrateTimings()
    }

    override fun getValues(): Set<Map.Entry<String, List<String>>> {
        // The whole encoded builder is decoded through ParameterCodec, so the entries come back
        // with decoded names and values rather than the stored encoded ones.
        return ParameterCodec.decode(delegate as EncodedParameterBuilder).getValues()
    }

    override fun resolveContext(): Any? {
        when (kind) {
            11 -> {
                // A new component is created from the source on every kind 11 call. Every other
                // kind expects delegate itself to be a Context.
                val component = (delegate as ComponentSource).create()
                return ComponentWrapper(component as ComponentSpec)
            }
            else -> return delegate as Context
        }
    }

    override fun getHeaderValues(name: String): List<String>? {
        // The builder stores encoded keys, so the name has to be encoded the same way as in
        // setHeaderValues for the lookup to match.
        val encodedName = name.encodeUrlParameter(false)
        // A missing name gives null, because the safe call skips the decoding map.
        return (delegate as EncodedParameterBuilder).getHeaderValues(encodedName)
            ?.map { it.decodeUrlQueryComponent(plusIsSpace = true) }
    }

    override fun setHeaderValues(name: String, values: List<String>) {
        val encodedName = name.encodeUrlParameter(false)
        // Values are encoded with the true flag, and getHeaderValues reverses this with
        // plusIsSpace = true.
        val encodedValues = values.map { it.encodeUrlParameter(true) }
        (delegate as EncodedParameterBuilder).setHeaderValues(encodedName, encodedValues)
    }

    override fun onChanged(owner: LifecycleOwner?) {
        // For a non-null owner of a fragment that shows a dialog, sets the fragment's view on the
        // dialog, and throws when the fragment has no view. A null owner is ignored.
        if (owner != null) {
            val fragment = delegate as DialogScreen
            if (fragment.showsDialog) {
                val view = fragment.view ?: throw IllegalStateException(
                    "Fragment " + fragment + " did not return a View from onCreateView() or this was called before onCreateView()."
                )
                fragment.dialog?.setContentView(view)
            }
        }
    }

    /**
     * A true result maps to PERMISSION_GRANTED and false to PERMISSION_DENIED. Results are matched
     * to the oldest pending request, which is taken from the front of the queue.
     */
    override fun onPermissionsResult(permissions: Map<String, Boolean>) {
        // Keys and values come from the same map, so index i in names and results refers to one
        // entry. For example, {CAMERA=true, SMS=false} gives grantResults [0, -1], the platform
        // values of GRANTED and DENIED.
        val names = permissions.keys.toTypedArray()
        val results = ArrayList(permissions.values)
        val grantResults = IntArray(results.size)
        for (i in results.indices) {
            grantResults[i] = if (results[i]) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        val manager = delegate as FragmentRegistry
        // pollFirst returns null on an empty queue instead of throwing, which leads to the warning
        // branch.
        val request = manager.pendingPermissionRequests.pollFirst()
        if (request == null) {
            Log.w("FragmentManager", "No permissions were requested for " + this)
        } else {
            val store = manager.activeFragments
            val who = request.who
            // The only check made on the dequeued request is whether the fragment identified by
            // who is still active.
            if (store.findActiveFragment(who) == null) {
                Log.w("FragmentManager", "Permission request result delivered for unknown Fragment " + who)
            }
        }
    }

    /**
     * Only idle connections are closed; a connection with any call in flight stays in the pool
     * untouched.
     */
    fun closeConnections() {
        val pool = delegate as ConnectionCache
        val iterator = pool.connections.iterator()
        while (iterator.hasNext()) {
            val connection = iterator.next()
            // Idle connections are taken out of the pool before their sockets are closed.
            val socket: Socket? = synchronized(connection) {
                if (connection.calls.isEmpty()) {
                    // Removing through the iterator lets the loop continue over the remaining
                    // connections after a removal.
                    iterator.remove()
                    connection.noNewExchanges = true
                    connection.socket!!
                } else {
                    null
                }
            }
            if (socket == null) {
                continue
            }
            // The socket is closed after the monitor is released, so a slow close does not hold
            // the lock.
            IoUtils.closeQuietly(socket)
        }
        // Cleanup is cancelled only if every connection was idle. With three connections and one
        // busy, two are closed and the scheduled cleanup is kept.
        if (pool.connections.isEmpty()) {
            pool.cleanupQueue.cancelAll()
        }
    }

    override fun get(): Any? {
        // Kind 3 wraps the scheduler from a DependencySource, 10 wraps a fixed Context, and 14
        // returns delegate unchanged. Any other kind expects delegate to be another TaskDispatcher
        // holding a Context, and builds a new EventDatabaseHelper on each call.
        when (kind) {
            3 -> {
                val scheduler = (delegate as DependencySource).get() as WorkScheduler
                return SchedulerModule(scheduler)
            }
            10 -> {
                val context = (delegate as FixedDependency).instance as Context
                return ContextHolder(context)
            }
            14 -> return delegate
            else -> {
                val context = (delegate as TaskDispatcher).delegate as Context
                return EventDatabaseHelper(EventDatabaseHelper.SCHEMA_VERSION, context, "com.google.android.datatransport.events")
            }
        }
    }

    override fun transactWithParcel(client: ServiceClient, completion: TaskCompletion) {
        val service: BaseProxy = client.getService() as ServiceStub
        val parcel = Parcel.obtain()
        // The parcel layout is the interface token, then a presence int, 0 for no request or 1
        // followed by the request's own fields.
        parcel.writeInterfaceToken(service.descriptor)
        val request = delegate as ParcelableRequest?
        if (request == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            request.writeToParcel(parcel, 0)
        }
        try {
            // FLAG_ONEWAY makes transact return without waiting for the remote side and without a
            // reply parcel. If transact throws, finally still recycles the parcel and the
            // completion is never set.
            service.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
        // The result is set right after sending, because a one-way call gives nothing to wait for.
        completion.setResult(null)
    }

    fun getState(): State {
        // The value is read without any locking, so it may already be replaced by the time a
        // caller acts on it; updateState handles that case with its retry loop.
        return (delegate as MutableStateHolder).value as State
    }

    @Throws(JSONException::class)
    fun parseSettings(json: JSONObject): Settings {
        // getInt throws JSONException when the key is missing or not numeric. Only version 3 gets
        // the V3 transform; any other value, such as 2 or 4, logs an error and uses the default
        // transform.
        val version = json.getInt("settings_version")
        val transform: SettingsJsonTransform
        if (version != 3) {
            Log.e(
                "FirebaseCrashlytics",
                "Could not determine SettingsJsonTransform for settings version " + version + ". Using default settings values.",
                null
            )
            transform = DefaultSettingsTransform()
        } else {
            transform = SettingsV3Transform()
        }
        // The chosen transform builds the Settings from the JSON, with delegate passed as its
        // first argument.
        return transform.buildFromJson(delegate as DefaultSettingsTransform, json)
    }

    /**
     * Origin "clx" and name "_ae" are fixed; the bundle is passed through as given, null included.
     */
    override fun logAppEvent(bundle: Bundle?) {
        (delegate as EventLoggerImpl).logEvent("clx", "_ae", bundle)
    }

    /**
     * Each pointer in the event becomes one PointerChange that pairs its current data with the
     * state stored for the same id by an earlier call. For example, id 5 pressed for the first
     * time has no stored state, so its previous values copy the current ones with previousDown
     * false; on its later release the previous values come from the stored state and the entry is
     * marked deleted.
     */
    fun paths(event: PointerInputEvent, calculator: PositionCalculator): InternalPointerEvent {
        val pointers = event.pointers
        val changes = LongSparseMap(pointers.size)
        for (i in 0 until pointers.size) {
            val data = pointers[i]
            val previousStates = delegate as LongSparseMap
            // The search covers only the first count keys; a negative index means the id has no
            // slot.
            val index = SortedArrays.binarySearch(previousStates.keys, previousStates.count, data.id)
            val deleted = SparseMarkers.DELETED
            var stored: Any? = null
            if (index >= 0) {
                stored = previousStates.values[index]
                // A slot holding the DELETED marker counts as absent, as though the id had never
                // been stored.
                if (stored === deleted) {
                    stored = null
                }
            }
            val state = stored as PointerState?
            val previousUptime: Long
            val previousPosition: Long
            val previousDown: Boolean
            if (state == null) {
                previousUptime = data.uptime
                previousPosition = data.position
                previousDown = false
            } else {
                // The stored position is in screen coordinates, so it is converted to match the
                // local coordinates of data.position.
                previousPosition = calculator.screenToLocal(state.positionOnScreen)
                previousUptime = state.uptime
                previousDown = state.down
            }
            changes.put(
                data.id,
                PointerChange(
                    data.id, data.uptime, data.position, data.down, data.pressure, previousUptime, previousPosition,
                    previousDown, data.type, data.historical, data.scrollDelta, data.originalEventPosition
                )
            )
            // Remember pressed pointers for the next event; released ones are marked deleted.
            if (data.down) {
                previousStates.put(data.id, PointerState(data.uptime, data.positionOnScreen, data.down))
            } else {
                // A released pointer's slot is marked DELETED in place instead of being shifted
                // out, and hasGarbage records that such slots exist. A slot that is already
                // deleted or absent is left as it is.
                val removeIndex = SortedArrays.binarySearch(previousStates.keys, previousStates.count, data.id)
                if (removeIndex >= 0) {
                    val values = previousStates.values
                    if (values[removeIndex] !== deleted) {
                        values[removeIndex] = deleted
                        previousStates.hasGarbage = true
                    }
                }
            }
        }
        // The changes are keyed by pointer id and wrapped together with the original event.
        return InternalPointerEvent(changes, event)
    }

    override fun sendCrashReports(settings: Settings?): Task<Void?> {
        val task: Task<Void?>
        // Null settings yield an already-completed task, so callers waiting on it continue without
        // any reports being sent.
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.", null)
            task = TaskUtils.completed(null)
        } else {
            val handler = delegate as CrashHandler
            val pendingReports = ReportController.sendPendingReports(handler.controller)
            val controller = handler.controller
            // The task for the pending reports and a send on the background executor are combined
            // into one task through TaskUtils.whenAll.
            task = TaskUtils.whenAll(
                Arrays.asList(pendingReports, controller.reportSender.sendReports(controller.executors.background, null))
            )
        }
        return task
    }

    fun registerListener(listener: EventListener) {
        val measurement = delegate as MeasurementClient
        val listeners = measurement.listeners
        val wrapper: EventListenerWrapper
        // Duplicates are found under the list's lock by equality with the first element of each
        // pair. A second registration of the same listener logs and returns before any wrapper is
        // made.
        synchronized(listeners) {
            for (i in 0 until listeners.size) {
                if (listener == listeners[i].first) {
                    Log.w("FA", "OnEventListener already registered.")
                    return
                }
            }
            wrapper = EventListenerWrapper(listener)
            // The pair is added before remote registration, so it stays in the list whether the
            // direct call succeeds or the fallback is used.
            listeners.add(Pair(listener, wrapper))
        }
        // Direct registration is tried on the calling thread only when a service exists. Any of
        // the caught exception types falls through to the queued RegisterListenerAction, which is
        // also the path when the service is null; other exceptions propagate.
        if (measurement.service != null) {
            try {
                measurement.service.registerOnMeasurementEventListener(wrapper)
                return
            } catch (e: RemoteException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e: BadParcelableException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e: IllegalArgumentException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e: IllegalStateException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e: NetworkOnMainThreadException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e: NullPointerException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e: SecurityException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            } catch (e: UnsupportedOperationException) {
                Log.w("FA", "Failed to register event listener on calling thread. Trying again on the dynamite thread.")
            }
        }
        measurement.execute(RegisterListenerAction(measurement, wrapper))
    }

    override fun names(): Set<String> {
        val keys = (delegate as EncodedParameterBuilder).valueMap.keys
        // Keys are decoded with default settings, unlike header values, which treat plus as space.
        // Two encoded keys that decode to the same name collapse into one entry of the set.
        return keys.map { it.decodeUrlQueryComponent() }.toSet()
    }

    /**
     * Compare-and-set loop: replaceState fails when another thread changed the holder after the
     * read, and the loop then re-reads and merges again. Final and Uninitialized states are
     * replaced outright. A DataState is replaced only by a strictly higher version: with stored
     * version 3, a new version 3 is dropped and a version 4 wins. ReadErrorState is never
     * replaced.
     */
    fun updateState(newState: State) {
        // Retries until the holder accepts the merged state.
        do {
            val stateHolder = delegate as MutableStateHolder
            var current: Any? = stateHolder.value
            val previous = current as State
            var next: Any? = when (previous) {
                is FinalState, UninitializedState -> newState
                is DataState -> if (newState.version > previous.version) newState else previous
                is ReadErrorState -> previous
            }
            if (current == null) {
                current = Symbols.NULL
            }
            if (next == null) {
                next = Symbols.NULL
            }
        } while (!stateHolder.replaceState(current, next))
    }

    /**
     * Index is level minus one: level 1 logs debug, 2 the error family, 4 verbose and 5 the
     * warning family. Level 3 and any other value log info. Within a family, fromService wins,
     * then !monitored picks the unmonitored channel. For example, level 5 with fromService false
     * and monitored false gives unmonitoredWarning.
     */
    fun logEventByType(level: Int, message: String?, args: List<Any?>, fromService: Boolean, monitored: Boolean) {
        val index = level - 1
        val helper = delegate as EventLogHelper
        val channel: LogChannel
        if (index == 0) {
            val log = helper.owner.log
            // Each branch checks the log component with checkComponent before reading one of its
            // channels.
            AnalyticsRuntime.checkComponent(log)
            channel = log.debug
        } else if (index == 1) {
            if (fromService) {
                val log = helper.owner.log
                AnalyticsRuntime.checkComponent(log)
                channel = log.serviceError
            } else if (!monitored) {
                val log = helper.owner.log
                AnalyticsRuntime.checkComponent(log)
                channel = log.unmonitoredError
            } else {
                val log = helper.owner.log
                AnalyticsRuntime.checkComponent(log)
                channel = log.error
            }
        } else if (index == 3) {
            val log = helper.owner.log
            AnalyticsRuntime.checkComponent(log)
            channel = log.verbose
        } else if (index == 4) {
            if (fromService) {
                val log = helper.owner.log
                AnalyticsRuntime.checkComponent(log)
                channel = log.serviceWarning
            } else if (!monitored) {
                val log = helper.owner.log
                AnalyticsRuntime.checkComponent(log)
                channel = log.unmonitoredWarning
            } else {
                val log = helper.owner.log
                AnalyticsRuntime.checkComponent(log)
                channel = log.warning
            }
        } else {
            val log = helper.owner.log
            AnalyticsRuntime.checkComponent(log)
            channel = log.info
        }
        // The argument count picks the call: one argument goes through logWithArg, two or three
        // through logWithArgs. Zero or more than three arguments log the message alone, without
        // the arguments.
        val size = args.size
        if (size != 1) {
            if (size != 2) {
                if (size != 3) {
                    channel.log(message)
                    return
                }
                channel.logWithArgs(message, args[0], args[1], args[2])
                return
            }
            channel.logWithArgs(message, args[0], args[1])
            return
        }
        channel.logWithArg(args[0], message)
    }

    fun logEvent(origin: String?, name: String?, params: Bundle?) {
        // Kind 7 accepts only an empty or null origin and throws otherwise; it logs "_err" under
        // origin "auto" with the current time. Other kinds treat delegate as an AnalyticsService:
        // an empty origin only logs an error, and only when a runtime exists. Otherwise a
        // LogEventTask carrying this dispatcher is queued on the service's scheduler.
        when (kind) {
            7 -> {
                val empty = TextUtils.isEmpty(origin)
                val logger = delegate as EventLogger
                if (!empty) {
                    throw IllegalStateException("Unexpected call on client side")
                }
                Objects.requireNonNull(logger.owner.clock)
                logger.logEventInternal("auto", "_err", params, true, true, System.currentTimeMillis())
                return
            }
            else -> {
                val empty = TextUtils.isEmpty(origin)
                val service = delegate as AnalyticsService
                if (empty) {
                    val runtime = service.runtime
                    if (runtime != null) {
                        val log = runtime.log
                        AnalyticsRuntime.checkComponent(log)
                        log.error.logWithArg(name, "AppId not known when logging event")
                    }
                } else {
                    service.getScheduler().execute(LogEventTask(this, origin, name, params))
                }
                return
            }
        }
    }

    /**
     * This must run on the worker thread, which checkOnWorkerThread verifies. Nothing happens
     * while the runtime is disabled, and an empty bundle gives a null url, so nothing is cached.
     * For example, origin "" with {a="1"} builds "auto?a=1", which is stored along with the
     * current time.
     */
    fun recordEventParams(params: Bundle, origin: String) {
        val runtime = delegate as AnalyticsRuntime
        val worker = runtime.worker
        AnalyticsRuntime.checkComponent(worker)
        worker.checkOnWorkerThread()
        if (!runtime.isDisabled()) {
            val url: String?
            if (params.isEmpty) {
                url = null
            } else {
                val path = if (origin.isEmpty()) "auto" else origin
                val builder = Uri.Builder()
                builder.path(path)
                for (key in params.keySet()) {
                    // Values are read with getString, so each query value is whatever getString
                    // returns for that key.
                    builder.appendQueryParameter(key, params.getString(key))
                }
                url = builder.build().toString()
            }
            if (!TextUtils.isEmpty(url)) {
                val prefs = runtime.prefs
                AnalyticsRuntime.checkPrefs(prefs)
                prefs.cachedParams.set(url!!)
                Objects.requireNonNull(runtime.clock)
                prefs.cachedParamsTimestamp.set(System.currentTimeMillis())
            }
        }
    }

    /**
     * True only when parameters are cached and older than the configured lifetime. For example, a
     * stamp of 1000, a current time of 5000 and a lifetime of 3000 give elapsed 4000 > 3000, so
     * the result is true; an equal value gives false.
     */
    fun shouldUpload(): Boolean {
        if (!hasPendingUpload()) {
            return false
        }
        val runtime = delegate as AnalyticsRuntime
        Objects.requireNonNull(runtime.clock)
        val currentTimeMillis = System.currentTimeMillis()
        val prefs = runtime.prefs
        AnalyticsRuntime.checkPrefs(prefs)
        val elapsed = currentTimeMillis - prefs.cachedParamsTimestamp.get()
        val lifetime = ConfigFlags.cachedParamsLifetime
        return elapsed > runtime.config.getLong(null, lifetime)
    }

    fun hasPendingUpload(): Boolean {
        val prefs = (delegate as AnalyticsRuntime).prefs
        AnalyticsRuntime.checkPrefs(prefs)
        // A stamp of 0 or less means nothing is cached, since recordEventParams writes the current
        // time only when it stores a url.
        return prefs.cachedParamsTimestamp.get() > 0L
    }

    companion object {

        @JvmField
        @Volatile
        var instance: TaskDispatcher? = null

        // A single-character code maps to a consent status; anything else is uninitialized.
        @JvmStatic
        fun fromStatusCode(code: String?): TaskDispatcher {
            // A non-empty code of length at most 1 has exactly one character, so null, "" and "ab"
            // all give UNINITIALIZED. A new kind 5 instance holding the status is returned on
            // every call.
            val status = if (!TextUtils.isEmpty(code) && code!!.length <= 1) {
                ConsentCodes.fromCode(code[0])
            } else {
                ConsentStatus.UNINITIALIZED
            }
            return TaskDispatcher(5, status)
        }
    }
}
