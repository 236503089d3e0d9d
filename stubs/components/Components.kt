// Stand-in for the DI library's component and the wrapper that retains it.
package components

interface ComponentSpec

class ComponentWrapper(val component: ComponentSpec)
