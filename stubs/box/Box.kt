package box

import org.json.JSONObject

/** Stand-in for the proxy engine: it reads its configuration and holds the TUN's descriptor (-1 for none). */
class Box(val config: String, val tunFd: Int) {
    var running = false

    fun start() {
        JSONObject(config)
        running = true
    }

    fun close() {
        running = false
    }
}
