// Stand-in for coroutines' MutableStateFlow: compare-and-set, null held as Symbols.NULL.
package flow

import flowinternal.Symbols
import java.util.concurrent.atomic.AtomicReference

object StateHolders {
    @JvmStatic
    fun create(initial: Any?) = MutableStateHolder(initial)
}

class MutableStateHolder(initial: Any?) {
    private val state = AtomicReference(initial ?: Symbols.NULL)

    val value: Any?
        get() = state.get().takeUnless { it === Symbols.NULL }

    /**
     * Compares by identity, unlike MutableStateFlow, which compares the expected value by equals.
     */
    fun replaceState(expected: Any?, update: Any?) = state.compareAndSet(expected ?: Symbols.NULL, update ?: Symbols.NULL)
}
