// Stand-in for the console server (TerminalConsoleService's endpoints and the files its links name): JDK HttpServer on loopback.
package stubs.console

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Binds a free loopback port and routes each request by path. GET files/<name> is served from
 * disk; any other known path has its body parsed and recorded in requests, even when the signature
 * then fails. Those requests get HTTP 200, with the envelope code carrying 1, 401 or 500 when a
 * route throws, while unknown paths get a plain 404. The signature is the upper-cased MD5 of the
 * body ("{}" when empty) with &ts= and &signKey= appended, every double quote removed. Versions
 * are sorted newest first with compareVersions, so the first one its gray list admits is the one
 * offered.
 */
typealias Json = Map<String, Any?>

/**
 * Answers every POST of TerminalConsoleService from [dataFile] and the request body, in
 * TerminalHttpResult's {code, msg, data} envelope (code 1 for success). Each request must carry a
 * known appKey, ts and the tmpSign SignParamsUtil.signTypeTwo makes with that key's secret, or it
 * gets code 401. GET files/<name> serves [filesDir] with Range support. Links in the data that
 * start with "files/" are answered as links on this server.
 */
class ConsoleServer(
    val filesDir: File,
    dataFile: File = File("stubs/start/stubs/console/console-data.json")
) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"
    val data: MutableMap<String, Any?> = gson.fromJson(dataFile.readText(), object : TypeToken<MutableMap<String, Any?>>() {}.type)

    /** Every console request: path, headers (lower-case names) and the parsed body. */
    val requests = CopyOnWriteArrayList<Triple<String, Map<String, String>, Json>>()
    val feedback = CopyOnWriteArrayList<Json>()
    val operationRecords = CopyOnWriteArrayList<Json>()

    /** The Range header of every file request ("" when none). */
    val fileRanges = CopyOnWriteArrayList<String>()

    private val routes: Map<String, (Json) -> Any?> = mapOf(
        "applicationManagement/queryApplicationVersion" to ::versionCheck,
        "applicationManagement/queryApplicationCodeVersion" to { r -> app(r)?.let { newest(it, null)?.let(::versionBean) } },
        "versionManagement/history" to ::history,
        "applicationManagement/listApplicationVersionByProduct" to ::appList,
        "startPage/getStartPageInfo" to { r -> find("startPages", r, "applicationCode") },
        "advertising/getAdvertisingByCode" to { r -> find("advertising", r, "advertisingCode", "applicationCode") },
        "announcement/getAnnouncementInfoByCode" to { r -> list("announcements").filter { it["productCode"] == r["productCode"] } },
        "consultativeManagement/queryConsultativeByProductCode" to { r -> list("consultatives").filter { it["productCode"] == r["productCode"] } },
        "consultativeManagement/queryConsultativeByCode" to { r -> find("consultatives", r, "productCode", "consultativeCode") },
        "document/listForSDK" to { r -> list("documents").filter { it["productCode"] == r["productCode"] }.map { it - "catalogueInfos" } },
        "document/queryDocumentForSDK" to { r -> find("documents", r, "productCode", "documentCode") },
        "tcsApplicationIntervene/list" to ::intervene,
        "problemFeedback/saveProblemFeedback" to { r -> feedback.add(r) },
        "consultativeOperationRecord/saveConsultativeOperationRecord" to { r -> operationRecords.addAll(r["list"] as List<Json>); null },
    )

    init {
        server.createContext("/") { ex ->
            try {
                val path = ex.requestURI.path.removePrefix("/")
                if (ex.requestMethod == "GET" && path.startsWith("files/")) return@createContext file(ex, path.removePrefix("files/"))
                val route = routes[path] ?: return@createContext send(ex, 404, "no such endpoint")
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val req: Json = gson.fromJson(text.ifBlank { "{}" }, object : TypeToken<Json>() {}.type)
                requests.add(Triple(path, ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }, req))
                if (!signed(ex, text)) json(ex, 401, "sign error", null) else json(ex, 1, "success", route(req))
            } catch (e: Exception) {
                json(ex, 500, e.toString(), null)
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The request to [path] made last. */
    fun last(path: String) = requests.last { it.first == path }

    private fun signed(ex: HttpExchange, body: String): Boolean {
        val secret = list("apps").firstOrNull { it["appKey"] == ex.requestHeaders.getFirst("appKey") }?.get("appSecret") ?: return false
        val ts = ex.requestHeaders.getFirst("ts") ?: return false
        val plain = "${body.ifEmpty { "{}" }}&ts=$ts&signKey=$secret".replace("\"", "")
        return md5(plain.toByteArray()).uppercase() == ex.requestHeaders.getFirst("tmpSign")
    }

    private fun list(name: String) = (data[name] as? List<Json>).orEmpty()

    private fun find(name: String, req: Json, vararg keys: String) = list(name).firstOrNull { e -> keys.all { e[it] == req[it] } }

    private fun app(req: Json) = list("applications").firstOrNull { it["applicationCode"] == req["applicationCode"] }

    private fun versions(app: Json) = (app["versions"] as? List<Json>).orEmpty().sortedWith { a, b -> compareVersions(b["versionCode"], a["versionCode"]) }

    /** The newest version of [app] offered to [grayCoded] ("deviceId,userName"): gray versions only to listed users. */
    private fun newest(app: Json, grayCoded: String?) = versions(app).firstOrNull { v ->
        val users = v["grayUsers"] as? List<*>
        users == null || grayCoded.orEmpty().split(",").any { it in users }
    }

    private fun versionCheck(req: Json): Any? {
        val v = app(req)?.let { newest(it, req["grayCoded"] as String?) } ?: return null
        return if (compareVersions(v["versionCode"], req["versionCode"]) > 0) versionBean(v) else null
    }

    private fun link(v: Json) = (v["downloadLink"] as String?)?.let { if (it.startsWith("files/")) url + it else it }

    private fun versionBean(v: Json) = mapOf(
        "versionCode" to v["versionCode"], "updateStrategy" to v["updateStrategy"], "updatePresentation" to v["updatePresentation"],
        "downloadLink" to link(v), "upgradePackageSize" to v["upgradePackageSize"]
    )

    private fun history(req: Json): Any {
        val app = app(req)
        val filters = listOf("upgradeStatus", "updateStrategy", "grayLevelStrategy", "grayScopeStrategy").filter { req[it] != null }
        val all = (app?.let { versions(it) }.orEmpty()).filter { v -> filters.all { (v[it] as? Json)?.get("code") == req[it] } }
            .map { it + mapOf("applicationCode" to app!!["applicationCode"], "downloadLink" to link(it)) - "grayUsers" }
        val current = (req["current"] as? Number)?.toInt() ?: 1
        val size = (req["size"] as? Number)?.toInt() ?: 10
        val records = all.drop((current - 1) * size).take(size)
        return mapOf("records" to records, "total" to all.size, "size" to size, "current" to current, "pages" to (all.size + size - 1) / size)
    }

    private fun appList(req: Json): Any {
        val codes = req["applicationCodes"] as? List<*>
        val types = req["systemTypes"] as? List<*>
        val apps = list("applications").filter {
            it["productCode"] == req["productCode"] && (codes == null || it["applicationCode"] in codes) && (types == null || it["systemType"] in types)
        }.mapNotNull { app ->
            newest(app, null)?.let { v ->
                val file = (v["downloadLink"] as String?)?.takeIf { it.startsWith("files/") }?.let { File(filesDir, it.removePrefix("files/")) }
                versionBean(v) + mapOf(
                    "applicationCode" to app["applicationCode"], "applicationName" to app["applicationName"],
                    "updateBrief" to v["updateBrief"], "thirtyTwoMd5" to file?.takeIf { it.isFile }?.let { md5(it.readBytes()) }
                )
            }
        }
        return mapOf("productCode" to req["productCode"], "applications" to apps)
    }

    /** The switches of the application; the list only when the caller's interveneVersion is older. */
    private fun intervene(req: Json): Any? {
        val config = find("intervene", req, "applicationCode") ?: return null
        val version = (config["version"] as Number).toInt()
        val known = (req["interveneVersion"] as? Number)?.toInt() ?: -1
        return mapOf("version" to version, "list" to if (known < version) config["list"] else emptyList<Any>())
    }

    private fun file(ex: HttpExchange, name: String) {
        val f = File(filesDir, name)
        val range = ex.requestHeaders.getFirst("Range").orEmpty()
        fileRanges.add(range)
        if (!f.isFile || name.contains("..")) return send(ex, 404, "not found")
        val bytes = f.readBytes()
        val m = Regex("bytes=(\\d+)-(\\d*)").matchEntire(range)
        val start = m?.groupValues?.get(1)?.toInt() ?: 0
        val end = m?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toInt()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        if (start >= bytes.size) return send(ex, 416, "")
        if (m != null) ex.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        ex.responseHeaders.add("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(if (m != null) 206 else 200, (end - start + 1).toLong())
        ex.responseBody.use { it.write(bytes, start, end - start + 1) }
    }

    companion object {
        fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Compares the numbers in two version names: "V1.10.0" is newer than "V1.9.2"; missing parts count as 0. */
        fun compareVersions(a: Any?, b: Any?): Int {
            val x = Regex("\\d+").findAll(a?.toString().orEmpty()).map { it.value.toLong() }.toList()
            val y = Regex("\\d+").findAll(b?.toString().orEmpty()).map { it.value.toLong() }.toList()
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (c != 0) return c
            }
            return 0
        }
    }
}

/** An answer in the {code, msg, data} envelope both server stand-ins use. */
fun json(ex: HttpExchange, code: Int, msg: String, data: Any?) =
    send(ex, 200, Gson().toJson(mapOf("code" to code, "msg" to msg, "data" to data)), "application/json")

fun send(ex: HttpExchange, status: Int, text: String, type: String = "text/plain") {
    val bytes = text.toByteArray()
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    ex.close()
}
