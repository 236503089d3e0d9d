// Stand-in for Compose's pointer input event: the pointers of one platform event.
package support

import pointer.PointerInputEventData

class PointerInputEvent(val uptime: Long, val pointers: ArrayList<PointerInputEventData>)
