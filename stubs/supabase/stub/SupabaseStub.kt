/*
 * Stand-in for the Supabase backend (not Supabase itself): a small in-memory server for local runs
 * and tests. It answers the PostgREST calls of SupabaseApi (rest/v1/<table>: GET with col=op.value
 * filters, a repeated column ANDed, order=col.asc|desc, limit, select=*; POST inserts, returning
 * rows only with "Prefer: return=representation"; PATCH and DELETE by filter) and the storage
 * calls of SupabaseProvider (upload to storage/v1/object/<bucket>/<name>, public GET of
 * storage/v1/object/public/<bucket>/<name>). Every answer is computed from what was stored.
 * Run alone: `java ... supabase.stub.SupabaseStubKt [port]`; README names the start command.
 */
package supabase.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class SupabaseStub(port: Int = 0) {
    /** Rows of each table, in insertion order. */
    val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val objects = mutableMapOf<String, Pair<String, ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    val url: String get() = "http://localhost:${server.address.port}/"

    /** How many requests were answered. */
    @Volatile var requests = 0
        private set

    init {
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, "application/json", """{"message":"${e.message}"}""".toByteArray()) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    /** Rows of a table as stored (a copy). */
    @Synchronized fun rows(table: String): List<JsonObject> = tables[table].orEmpty().toList()

    /** Puts rows straight into a table, as the database would hold them. */
    @Synchronized fun insert(table: String, vararg rows: JsonObject) { tables.getOrPut(table) { mutableListOf() }.addAll(rows) }

    @Synchronized fun clear() { tables.clear(); objects.clear() }

    @Synchronized private fun handle(ex: HttpExchange) {
        requests++
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path.startsWith("/storage/v1/object/public/")) {
            val obj = objects[path.removePrefix("/storage/v1/object/public/")]
                ?: return send(ex, 404, "application/json", """{"message":"Object not found"}""".toByteArray())
            return send(ex, 200, obj.first, obj.second)
        }
        // Any non-empty apikey is accepted here. Real Supabase rejects a key it does not
        // recognise.
        if (ex.requestHeaders.getFirst("apikey").isNullOrEmpty()) {
            return send(ex, 401, "application/json", """{"message":"No API key found in request"}""".toByteArray())
        }
        if (ex.requestMethod == "POST" && path.startsWith("/storage/v1/object/")) {
            val key = path.removePrefix("/storage/v1/object/")
            if (key in objects) return send(ex, 409, "application/json", """{"message":"The resource already exists"}""".toByteArray())
            objects[key] = (ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream") to ex.requestBody.readBytes()
            return json(ex, 200, """{"Key":"$key"}""")
        }
        if (!path.startsWith("/rest/v1/")) return json(ex, 404, """{"message":"not found"}""")
        // An unknown table is created empty on the spot here. Real PostgREST answers an error for
        // a relation that does not exist.
        val table = tables.getOrPut(path.removePrefix("/rest/v1/")) { mutableListOf() }
        val params = query(ex.requestURI.rawQuery)
        // offset is dropped here but never applied, unlike PostgREST, which skips that many rows.
        // Any operator besides the six in matches gives a 500 here, while PostgREST also supports
        // operators such as like, in and is.
        val filters = params.filter { it.first !in setOf("order", "limit", "select", "offset") }
        val represent = ex.requestHeaders.getFirst("Prefer")?.contains("return=representation") == true
        when (ex.requestMethod) {
            "GET" -> {
                // select is ignored, so every column comes back. Through compare, missing values
                // sort first in ascending order, whereas PostgreSQL puts nulls last by default.
                var out = table.filter { row -> filters.all { (c, f) -> matches(row[c], f) } }
                params.firstOrNull { it.first == "order" }?.second?.split(",")?.reversed()?.forEach { term ->
                    val (col, dir) = (term.split(".") + "asc").let { it[0] to it[1] }
                    val cmp = Comparator<JsonObject> { a, b -> compare(a[col], b[col]) }
                    out = out.sortedWith(if (dir == "desc") cmp.reversed() else cmp)
                }
                params.firstOrNull { it.first == "limit" }?.second?.toIntOrNull()?.let { out = out.take(it) }
                json(ex, 200, JsonArray(out).toString())
            }
            "POST" -> {
                val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString())
                val rows = (if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)).map { r ->
                    if (r["id"] == null) JsonObject(r + ("id" to JsonPrimitive(UUID.randomUUID().toString()))) else r
                }
                // Only duplicate ids are refused here. Other constraints and column defaults of
                // the real tables are not applied.
                if (rows.any { r -> table.any { it["id"] == r["id"] } }) {
                    return json(ex, 409, """{"code":"23505","message":"duplicate key value violates unique constraint"}""")
                }
                table.addAll(rows)
                if (represent) json(ex, 201, JsonArray(rows).toString()) else send(ex, 201, "application/json", ByteArray(0))
            }
            "PATCH" -> {
                val patch = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                val changed = mutableListOf<JsonObject>()
                table.replaceAll { row ->
                    if (filters.all { (c, f) -> matches(row[c], f) }) JsonObject(row + patch).also { changed += it } else row
                }
                if (represent) json(ex, 200, JsonArray(changed).toString()) else send(ex, 204, "application/json", ByteArray(0))
            }
            "DELETE" -> {
                val gone = table.filter { row -> filters.all { (c, f) -> matches(row[c], f) } }
                table.removeAll(gone)
                if (represent) json(ex, 200, JsonArray(gone).toString()) else send(ex, 204, "application/json", ByteArray(0))
            }
            else -> json(ex, 405, """{"message":"method not allowed"}""")
        }
    }

    private fun query(raw: String?): List<Pair<String, String>> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.map {
        val i = it.indexOf('=')
        val k = if (i < 0) it else it.substring(0, i)
        val v = if (i < 0) "" else it.substring(i + 1)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    /** A PostgREST filter "op.value" (eq, neq, gt, gte, lt, lte) against a column's value. */
    private fun matches(value: JsonElement?, filter: String): Boolean {
        val op = filter.substringBefore(".")
        val arg = JsonPrimitive(filter.substringAfter("."))
        val c = compare(value, arg)
        return when (op) {
            "eq" -> value != null && c == 0
            "neq" -> value == null || c != 0
            "gt" -> value != null && c > 0
            "gte" -> value != null && c >= 0
            "lt" -> value != null && c < 0
            "lte" -> value != null && c <= 0
            else -> throw IllegalArgumentException("unsupported operator $op")
        }
    }

    /** Numbers compare as numbers, everything else as text; a missing value sorts first. */
    private fun compare(a: JsonElement?, b: JsonElement?): Int {
        val x = (a as? JsonPrimitive)?.content
        val y = (b as? JsonPrimitive)?.content
        if (x == null || y == null) return compareValues(x, y)
        val nx = x.toDoubleOrNull()
        val ny = y.toDoubleOrNull()
        return if (nx != null && ny != null) nx.compareTo(ny) else x.compareTo(y)
    }

    private fun json(ex: HttpExchange, code: Int, body: String) = send(ex, code, "application/json", body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (code == 204) ex.sendResponseHeaders(204, -1)
        else ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }
}

fun main(args: Array<String>) {
    val stub = SupabaseStub(args.firstOrNull()?.toInt() ?: 54321)
    println("Supabase stand-in listening on ${stub.url}")
}
