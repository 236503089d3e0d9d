// Stand-in for the measurement SDK's client (n0_2), listener wrapper (k0_2), queued registration
// (a0_2), binder proxy base (x_2) and internal pointer event (K1_2).
package com.google.android.gms.internal.measurement

import android.os.IBinder
import android.util.Pair
import listeners.EventListener
import sparse.LongSparseMap
import support.PointerInputEvent
import java.util.concurrent.Executor

interface MeasurementService {
    fun registerOnMeasurementEventListener(listener: k0_2)
}

// c: registered listeners with their wrappers; f: the service, or null before it is loaded.
class n0_2(val f: MeasurementService?, private val worker: Executor) {
    val c = ArrayList<Pair<EventListener, k0_2>>()
    fun a(operation: Runnable) = worker.execute(operation)
}

class k0_2(val listener: EventListener)

class a0_2(private val measurement: n0_2, private val wrapper: k0_2) : Runnable {
    override fun run() {
        measurement.f?.registerOnMeasurementEventListener(wrapper)
    }
}

open class x_2(val b: IBinder, val c: String)

class K1_2(val changes: LongSparseMap, val event: PointerInputEvent)
