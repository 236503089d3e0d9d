// Stand-in for Compose's pointer input event.
package support

import pointer.PointerInputEventData

class PointerInputEvent(val uptime: Long, val pointers: ArrayList<PointerInputEventData>)
