// Stand-in for androidx.activity's Compose entry points: setContent runs the content in the activity;
// an enabled BackHandler takes the back press.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition

fun ComponentActivity.setContent(content: @Composable () -> Unit) = Composition(this, content).compose()

/**
 * Each call replaces the activity's one handler, and a disabled call clears it; Compose stacks
 * handlers.
 */
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    (Composition.current!!.activity as ComponentActivity).onBack = onBack.takeIf { enabled }
}
