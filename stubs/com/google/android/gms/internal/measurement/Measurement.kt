// Stand-in for the measurement SDK's client, listener wrapper, queued registration and binder proxy base.
package com.google.android.gms.internal.measurement

import android.os.IBinder
import android.util.Pair
import listeners.EventListener
import java.util.concurrent.Executor

interface MeasurementService {
    fun registerOnMeasurementEventListener(listener: EventListenerWrapper)
}

// service is null before it is loaded.
class MeasurementClient(val service: MeasurementService?, private val worker: Executor) {
    val listeners = ArrayList<Pair<EventListener, EventListenerWrapper>>()
    fun execute(operation: Runnable) = worker.execute(operation)
}

class EventListenerWrapper(val listener: EventListener)

class RegisterListenerAction(private val measurement: MeasurementClient, private val wrapper: EventListenerWrapper) : Runnable {
    override fun run() {
        measurement.service?.registerOnMeasurementEventListener(wrapper)
    }
}

open class BaseProxy(val remote: IBinder, val descriptor: String)
