// Stand-in for Compose UI's AndroidView: the view that factory builds fills the activity's content and is
// kept across runs of the content; a new group (see key) builds a new one in the old one's place.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composition

fun <T : View> AndroidView(factory: (Context) -> T, update: (T) -> Unit = {}) {
    val composition = Composition.current!!
    val view = composition.slot { factory(composition.activity).also { composition.activity.setContentView(it) } }
    update(view)
}
