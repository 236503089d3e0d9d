// Stand-in for the DI library's component and its retaining wrapper.
package components

interface ComponentSpec

class ComponentWrapper(val component: ComponentSpec)
