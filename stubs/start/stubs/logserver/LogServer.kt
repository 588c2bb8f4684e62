// Stand-in for the log upload server (signed URL, storage PUT, ELK report): JDK HttpServer on loopback.
package stubs.logserver

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.console.json
import stubs.console.send
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * POST log/upload/signedUrl [{fileName, moduleName, projectName}] -> a PUT URL on this server per
 * file whose project and module have upload space in [spaces] (from the data file); PUT oss/<path>
 * stores the body under [dir];
 * POST log/upload/elk {commonParam, filePaths, ...} is recorded in [elkReports] and succeeds when
 * every path was stored. Answers are LogHttpResult's {code, msg, data}, code 1 for success.
 */
class LogServer(val dir: File, dataFile: File = File("stubs/start/stubs/logserver/log-data.json")) {
    private val gson = Gson()
    val spaces: MutableMap<String, List<String>> = ConcurrentHashMap(
        gson.fromJson<Map<String, Map<String, List<String>>>>(dataFile.readText(), object : TypeToken<Map<String, Map<String, List<String>>>>() {}.type)["uploadSpaces"]!!)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"
    val elkReports = CopyOnWriteArrayList<Map<String, Any?>>()

    init {
        server.createContext("/log/upload/signedUrl") { ex ->
            val files: List<Map<String, String>> = gson.fromJson(body(ex), object : TypeToken<List<Map<String, String>>>() {}.type)
            val refused = files.firstOrNull { spaces[it["projectName"]]?.contains(it["moduleName"]) != true || it["fileName"].isNullOrBlank() }
            if (refused != null) {
                json(ex, 0, "no upload space for ${refused["projectName"]}/${refused["fileName"]}", null)
            } else {
                json(ex, 1, "success", files.map {
                    val path = "${it["moduleName"]}/${it["fileName"]}"
                    mapOf("path" to path, "url" to "${url}oss/$path", "contentType" to "application/octet-stream")
                })
            }
        }
        server.createContext("/oss/") { ex ->
            if (ex.requestMethod != "PUT") return@createContext send(ex, 405, "")
            File(dir, ex.requestURI.path.removePrefix("/oss/")).apply { parentFile?.mkdirs() }.writeBytes(ex.requestBody.readBytes())
            send(ex, 200, "")
        }
        server.createContext("/log/upload/elk") { ex ->
            val report: Map<String, Any?> = gson.fromJson(body(ex), object : TypeToken<Map<String, Any?>>() {}.type)
            elkReports.add(report)
            val missing = (report["filePaths"] as? List<*>).orEmpty().filter { it == null || !File(dir, it.toString()).isFile }
            if (missing.isEmpty()) json(ex, 1, "success", null) else json(ex, 0, "not stored: $missing", null)
        }
        server.start()
    }

    /** The stored copy of [path] (as the signed-URL answer named it). */
    fun stored(path: String) = File(dir, path)

    fun stop() = server.stop(0)

    private fun body(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)
}
