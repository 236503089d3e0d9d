// Stand-in for coroutines' internal symbols.
package flowinternal

class Symbol(private val name: String) {
    override fun toString() = name
}

object Symbols {
    val NULL = Symbol("NULL")
}
