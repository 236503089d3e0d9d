// Stand-in for the HTTP library's built parameters.
package params

class ParameterValues(private val map: Map<String, List<String>>) {
    fun getValues() = map.entries
}
