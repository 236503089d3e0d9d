// Stand-in for the DI library's source of a Context.
package context

interface ContextSource {
    fun resolveContext(): Any?
}
