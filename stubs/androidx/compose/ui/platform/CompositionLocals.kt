// Stand-in for Compose UI's composition locals: the activity that runs the content, and its configuration.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composition

object LocalContext {
    val current: Context
        get() = Composition.current!!.activity
}

object LocalConfiguration {
    val current: Configuration
        get() = Composition.current!!.activity.resources.configuration
}
