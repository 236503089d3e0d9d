// Stand-in for the fragment library's dialog fragment, permission requests and registry.
package fragment

import android.app.Dialog
import android.view.View
import java.util.ArrayDeque

class DialogScreen(var showsDialog: Boolean) {
    var view: View? = null
    var dialog: Dialog? = null
}

class PermissionRequest(val who: String)

class FragmentStore {
    val active = HashMap<String, Any>()
    fun findActiveFragment(who: String) = active[who]
}

class FragmentRegistry {
    val pendingPermissionRequests = ArrayDeque<PermissionRequest>()
    val activeFragments = FragmentStore()
}
