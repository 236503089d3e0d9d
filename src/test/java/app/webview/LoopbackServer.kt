/*
 * Records each request as one line of the form "method URI Authorization DeviceId body", where a
 * missing header prints as null. Every path gets the same status and JSON reply. Binding to port 0
 * on the loopback address lets the system pick a free port, which url reports. Tests take recorded
 * requests with poll and call stop when done.
 */
package app.webview

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

/** An HTTP server on this machine's loopback address that answers every request alike and records it. */
class LoopbackServer(status: Int, reply: String) {
    val requests = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val headers = exchange.requestHeaders
            requests.add("${exchange.requestMethod} ${exchange.requestURI} ${headers.getFirst("Authorization")} " +
                    "${headers.getFirst("DeviceId")} ${exchange.requestBody.readBytes().decodeToString()}")
            val body = reply.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
