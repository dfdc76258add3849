/*
 * Stand-in for the alerts backend behind API_POLL_BASE, which can't be had here: an HTTP server on
 * 127.0.0.1 that answers GET .../notifications/poll from a JSON data file, read again at each
 * request, and serves the pictures in the images/ folder beside that file.
 */
package alertsbackend

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class AlertsBackend(private val dataFile: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"
    val pollBase get() = "$base/index.php/v1/notifications/poll"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val image = File(dataFile.absoluteFile.parentFile, "images/" + File(path).name)
            val (status, body) = when {
                path.endsWith("/notifications/poll") -> 200 to poll(query(exchange.requestURI.rawQuery)).toString().toByteArray()
                path.startsWith("/images/") && image.isFile -> 200 to image.readBytes()
                else -> 404 to "not found".toByteArray()
            }
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /**
     * Admin (non-auto) items go out only above last_id and with event_alerts=1; auto items only with
     * auto_alerts=1, and only where the country and channel_id they name match the query's country
     * and watched_ids. An image_url without a scheme names a file of this server.
     */
    private fun poll(q: Map<String, String>): JSONObject {
        val data = try { JSONObject(dataFile.readText()) } catch (_: Exception) { return JSONObject().put("ok", false) }
        val lastId = q["last_id"]?.toIntOrNull() ?: 0
        val watched = q["watched_ids"].orEmpty().split(",")
        var latest = lastId
        val out = JSONArray()
        val items = data.optJSONArray("notifications") ?: JSONArray()
        for (i in 0 until items.length()) {
            val item = JSONObject(items.getJSONObject(i).toString())
            val wanted = if (item.optString("kind", "auto") == "auto") {
                q["auto_alerts"] == "1" &&
                    (!item.has("country") || item.getString("country").equals(q["country"], ignoreCase = true)) &&
                    (!item.has("channel_id") || item.getString("channel_id") in watched)
            } else {
                latest = maxOf(latest, item.getInt("id"))
                q["event_alerts"] == "1" && item.getInt("id") > lastId
            }
            if (!wanted) continue
            val image = item.optString("image_url")
            if (image.isNotEmpty() && "://" !in image) item.put("image_url", "$base/$image")
            out.put(item)
        }
        val reply = JSONObject().put("latest_admin_id", latest).put("notifications", out)
        for (key in listOf("quiet_start", "quiet_end", "daily_cap")) if (data.has(key)) reply.put(key, data.get(key))
        return JSONObject().put("ok", true).put("data", reply)
    }

    override fun close() = server.stop(0)
}
