// Stand-in for Compose's runtime (androidx.compose.runtime): no compiler plugin, so @Composable functions are
// plain calls. A Composition runs its content in the activity, keeps remembered values by their place in
// the run, and runs the content again on the main thread when a state it made changes.
package androidx.compose.runtime

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable

interface MutableState<T> {
    var value: T
}

class Composition(val activity: Activity, private val content: @Composable () -> Unit) {
    private var slots = ArrayList<Any?>()
    private var index = 0
    private var scheduled = false

    fun compose() {
        scheduled = false
        index = 0
        val previous = current
        current = this
        try {
            content()
        } finally {
            current = previous
        }
    }

    fun invalidate() {
        if (!scheduled) {
            scheduled = true
            Handler(Looper.getMainLooper()).post { compose() }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> slot(init: () -> T): T {
        if (index == slots.size) slots.add(init())
        return slots[index++] as T
    }

    /** Runs block in a group of its own; a new key starts the group with no remembered values. */
    @Suppress("UNCHECKED_CAST")
    fun <T> group(key: Any?, block: () -> T): T {
        var group = slot { Pair(key, ArrayList<Any?>()) }
        if (group.first != key) {
            group = Pair(key, ArrayList())
            slots[index - 1] = group
        }
        val outerSlots = slots
        val outerIndex = index
        slots = group.second
        index = 0
        try {
            return block()
        } finally {
            slots = outerSlots
            index = outerIndex
        }
    }

    companion object {
        var current: Composition? = null
    }
}

fun <T> mutableStateOf(value: T): MutableState<T> = object : MutableState<T> {
    // A change recomposes the whole composition that was current at creation, or nothing if none
    // was, unlike Compose, which recomposes only the scopes that read the state.
    private val composition = Composition.current
    override var value = value
        set(newValue) {
            if (field != newValue) {
                field = newValue
                composition?.invalidate()
            }
        }
}

operator fun <T> MutableState<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

operator fun <T> MutableState<T>.setValue(thisObj: Any?, property: KProperty<*>, value: T) {
    this.value = value
}

fun <T> remember(calculation: () -> T): T = Composition.current!!.slot(calculation)

fun <T> key(vararg keys: Any?, block: @Composable () -> T): T = Composition.current!!.group(keys.toList(), block)

fun LaunchedEffect(key1: Any?, block: suspend CoroutineScope.() -> Unit) {
    // A new key1 starts another coroutine without cancelling the earlier one, unlike Compose,
    // which cancels it on a key change.
    key(key1) {
        remember {
            CoroutineScope(Executor { Handler(Looper.getMainLooper()).post(it) }.asCoroutineDispatcher()).launch(block = block)
        }
    }
}
