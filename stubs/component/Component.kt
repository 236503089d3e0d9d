// Stand-in for the DI library's component provider and the source that creates components.
package component

interface ComponentProvider {
    fun resolveContext(): Any?
}

fun interface ComponentSource {
    fun create(): Any
}
