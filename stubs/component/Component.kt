// Stand-in for the DI library's component provider and component source.
package component

interface ComponentProvider {
    fun resolveContext(): Any?
}

fun interface ComponentSource {
    fun create(): Any
}
