// Stand-in for Compose's pointer data, stored state, change and internal event (positions packed in a Long).
package pointer

import sparse.LongSparseMap
import support.PointerInputEvent

class PointerInputEventData(
    val id: Long, val uptime: Long, val positionOnScreen: Long, val position: Long, val down: Boolean,
    val pressure: Float = 1f, val type: Int = 1, val historical: List<Any> = emptyList(), val scrollDelta: Long = 0,
    val originalEventPosition: Long = position
)

class PointerState(val uptime: Long, val positionOnScreen: Long, val down: Boolean)

class PointerChange(
    val id: Long, val uptime: Long, val position: Long, val down: Boolean, val pressure: Float, val previousUptime: Long,
    val previousPosition: Long, val previousDown: Boolean, val type: Int, val historical: List<Any>, val scrollDelta: Long,
    val originalEventPosition: Long
)

class InternalPointerEvent(val changes: LongSparseMap, val event: PointerInputEvent)
