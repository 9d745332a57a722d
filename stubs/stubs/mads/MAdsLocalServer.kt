// Stand-in for the ads SDK's backends (https://m-ads-configs.example for LiveOps configs, https://backend.example
// for events and network history), which are not reachable here. A local HTTP server on the loopback address:
// it serves the LiveOps config of one app key from a JSON file and records every request it receives.
package stubs.mads

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class MAdsLocalServer(private val appKey: String, private val configFile: File, port: Int = 0) : AutoCloseable {
    class Received(val method: String, val path: String, val body: String, val status: Int)

    val received = CopyOnWriteArrayList<Received>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    fun received(path: String): List<Received> = received.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.use { it.readBytes().decodeToString() }
        val path = exchange.requestURI.path
        val (status, answer) = when {
            path == "/configs/$appKey/latest/config-v1.json" -> 200 to configFile.readText()
            path == EVENTS_PATH || path == NETWORK_HISTORY_PATH -> 200 to "{}"
            else -> 404 to ""
        }
        received += Received(exchange.requestMethod, path, body, status)
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val EVENTS_PATH = "/v1/events"
        const val NETWORK_HISTORY_PATH = "/v1/network/history"
    }
}
