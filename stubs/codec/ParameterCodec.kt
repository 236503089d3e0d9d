// Stand-in for the HTTP library's decoder of encoded parameters.
package codec

import http.EncodedParameterBuilder
import http.decodeUrlQueryComponent
import params.ParameterValues

object ParameterCodec {
    @JvmStatic
    fun decode(builder: EncodedParameterBuilder) = ParameterValues(
        builder.valueMap.entries.associate { (name, values) ->
            name.decodeUrlQueryComponent() to values.map { it.decodeUrlQueryComponent(plusIsSpace = true) }
        }
    )
}
