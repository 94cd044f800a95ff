// Stand-in for the ad server: a plain HTTP server on 127.0.0.1 that serves the config, banner and
// native ads of inventory.json by the media key that each request names; an unknown key gets no
// fill. "{server}" in the inventory stands for this server's address.
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

class AdServer(fixedPort: Int = 0, private val folder: File = File("stubs/host")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", fixedPort), 0)
    val port = server.address.port
    private val base = "http://127.0.0.1:$port"
    /** The address that the SDK's adconnection.url setting takes. */
    val configUrl = "$base/config"
    private val inventory = JSONObject(File(folder, "inventory.json").readText().replace("{server}", base))
    /** Banners served so far per media key: each key's banners take turns. */
    private val served = HashMap<String, Int>()
    private val requests = Collections.synchronizedList(ArrayList<String>())

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    /** How many requests have reached an address containing part. */
    fun received(part: String): Int = synchronized(requests) { requests.count { it.contains(part) } }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = "${exchange.requestMethod} ${exchange.requestURI} $body".trim()
        requests.add(request)
        println("ad server: $request")
        val params = (exchange.requestURI.rawQuery ?: body).split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val key = params["key"] ?: ""
        val media = inventory.optJSONObject(key)
        val path = exchange.requestURI.path
        val reply: ByteArray? = when {
            path == "/config" -> config(media).toString().toByteArray()
            path == "/banner" -> banner(key, media).toString().toByteArray()
            path == "/native" -> JSONObject().put("result", "0")
                .put("listNativeCreatives", media?.opt("natives") ?: JSONArray()).toString().toByteArray()
            path.startsWith("/creative/") -> File(folder, path).takeIf { it.isFile }?.readBytes()
            else -> ByteArray(0) // impressions and clicks are only recorded
        }
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, if (reply == null || reply.isEmpty()) -1 else reply.size.toLong())
        reply?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun config(media: JSONObject?): JSONObject {
        if (media == null) return JSONObject().put("result", "1")
        val schedule = JSONObject().put("setting", media.opt("setting")).put("isetting", media.opt("isetting"))
        return JSONObject().put("result", "0").put("data", JSONObject()
            .put("interval", media.opt("interval"))
            .put("xsmart", JSONObject().put("request_url", "$base/banner"))
            .put("xnative", JSONObject().put("request_url", "$base/native"))
            .put("xschedule", schedule))
    }

    private fun banner(key: String, media: JSONObject?): JSONObject {
        val data = JSONObject().put("interval", media?.opt("interval") ?: 20)
        val banners = media?.optJSONArray("banners")
        if (banners == null || banners.length() == 0) {
            data.put("count", 0)
        } else {
            val turn = synchronized(served) { served.merge(key, 1, Int::plus)!! - 1 }
            data.put("count", 1).put("ad", banners.get(turn % banners.length()))
        }
        return JSONObject().put("result", "0").put("data", data)
    }
}
