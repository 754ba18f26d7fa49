package dns

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/** Stand-in for a DNS-over-HTTPS JSON server, on loopback, for a zone of lines `name A address` and `name CNAME target`. */
class DnsServer(zone: String, port: Int = 0) {
    private val records = zone.lines().map { it.trim().split(Regex("\\s+")) }.filter { it.size == 3 }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://${server.address.hostString}:${server.address.port}/dns-query"

    init {
        server.createContext("/dns-query") { exchange ->
            val name = exchange.requestURI.query.substringAfter("name=").substringBefore('&').trimEnd('.')
            // Unlike DNS-over-HTTPS JSON servers, this ignores the type parameter and answers only
            // exact-name records, never following a CNAME chain.
            val answers = records.filter { it[0] == name }.map {
                JSONObject().put("name", name).put("type", if (it[1] == "CNAME") 5 else 1).put("TTL", 300).put("data", it[2])
            }
            val body = JSONObject().put("Status", if (answers.isEmpty()) 3 else 0).put("Answer", JSONArray(answers)).toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/dns-json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
