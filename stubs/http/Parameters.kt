// Stand-in for the HTTP library's URL-encoded parameters builder and URL coding (ktor).
package http

import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.encodeURLParameter

interface ParameterBuilder {
    fun getValues(): Set<Map.Entry<String, List<String>>>
    fun getHeaderValues(name: String): List<String>?
    fun setHeaderValues(name: String, values: List<String>)
    fun names(): Set<String>
}

class EncodedParameterBuilder {
    val valueMap = LinkedHashMap<String, List<String>>()
    fun getHeaderValues(name: String) = valueMap[name]
    fun setHeaderValues(name: String, values: List<String>) {
        valueMap[name] = values.toList()
    }
}

fun String.encodeUrlParameter(spaceToPlus: Boolean) = encodeURLParameter(spaceToPlus)

fun String.decodeUrlQueryComponent(plusIsSpace: Boolean = false) = decodeURLQueryComponent(plusIsSpace = plusIsSpace)
