// Stand-in for the DI library's providers.
package inject

interface DependencyFactory<T> {
    fun get(): T
}

fun interface DependencySource {
    fun get(): Any?
}

class FixedDependency(val instance: Any?) : DependencySource {
    override fun get() = instance
}
