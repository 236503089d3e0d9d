// Stand-in for the HTTP client's pooled connection.
package connection

import java.net.Socket

class Connection(val socket: Socket?) {
    val calls = ArrayList<Any>()
    var noNewExchanges = false
}
