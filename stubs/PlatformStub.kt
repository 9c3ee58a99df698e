// Stand-in for the IoT platform's REST API, written from the app's own requests in Helper/ (paths, verbs, bodies,
// status codes). Not the platform: a small HTTP server on this machine whose state (applications, templates, decoders,
// access groups, groups, dtwins) is seeded from stubs/platform-data.json and changed by the app's POSTs and PUTs;
// every GET is computed from that state. POST /token is a plain sign-in stand-in: any password grant gets a token.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class PlatformStub(dataFile: File = File("stubs/platform-data.json")) {
    private val data = JSONObject(dataFile.readText())
    private val tokens = mutableSetOf<String>()
    private class Failure(var skip: Int, var count: Int, val status: Int)
    private val failures = mutableMapOf<String, Failure>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** "METHOD path" of every request received, in order. */
    val requests = mutableListOf<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    /**
     * After [skip] of them, the next [count] requests ("METHOD path" starting with [prefix], any if empty) answer
     * [status]; with several prefixes, the longest that matches decides. Status 200 answers a body that is not JSON;
     * status 0 closes the connection unanswered (the JDK's client sends the request once more, so 2 makes one I/O error).
     */
    @Synchronized
    fun failNext(count: Int, status: Int = 500, prefix: String = "", skip: Int = 0) {
        failures[prefix] = Failure(skip, count, status)
    }

    /** A dtwin as GET /dtwins/{id} shows it, or null. */
    @Synchronized
    fun dtwin(name: String): JSONObject? = all("dtwins").firstOrNull { it.getString("name") == name }?.let { dtwinView(it, true) }

    /** The dtwins of a group by name, each with its visible flag. */
    @Synchronized
    fun groupDtwins(group: String): Map<String, Boolean> = all("groups").first { it.getString("name") == group }
        .getJSONArray("bindings").let { objects(it) }.flatMap { objects(it.getJSONArray("dtwins")) }
        .associate { byId("dtwins", it.getInt("id"))!!.getString("name") to it.getBoolean("visible") }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = synchronized(this) {
            val path = exchange.requestURI.path
            val request = "${exchange.requestMethod} $path"
            requests.add(request)
            val failure = failures.filter { request.startsWith(it.key) && it.value.count > 0 }.maxByOrNull { it.key.length }?.value
            if (failure != null && failure.skip-- <= 0) {
                failure.count--
                if (failure.status == 0) return exchange.close()
                failure.status to if (failure.status == 200) "injected failure" else error("injected failure")
            } else try {
                route(exchange.requestMethod, path, exchange.requestBody.readBytes().decodeToString(),
                    exchange.requestHeaders.getFirst("Authorization"))
            } catch (e: Exception) {
                400 to error(e.toString())
            }
        }
        val bytes = body?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun route(method: String, path: String, body: String, authorization: String?): Pair<Int, String?> {
        if (method == "POST" && path == "/token") return signIn(body)
        if (authorization?.removePrefix("Bearer ") !in tokens) return 401 to error("missing or unknown token")
        // /v2/applications/{app}/{collection}/{id}/{sub}
        val p = path.trim('/').split('/')
        if (p.size < 2 || p[0] != "v2" || p[1] != "applications") return 404 to error("unknown path")
        if (p.size == 2) return if (method == "GET") ok("applications", JSONArray(all("applications"))) else notAllowed()
        if (all("applications").none { it.getString("id") == p[2] }) return 404 to error("unknown application")
        val id = p.getOrNull(4)
        val key = listOfNotNull(method, p.getOrNull(3), id?.let { "{id}" }, p.getOrNull(5)).joinToString(" ")
        return when (key) {
            "GET templates" -> ok("templates", JSONArray(all("templates").map { copy(it, "reference", "name", "type") }))
            "GET templates {id}" -> all("templates").firstOrNull { it.getString("reference") == id }
                ?.let { 200 to it.toString() } ?: notFound()
            "GET decoders" -> ok("decoders", JSONArray(all("decoders").map { copy(it, "id", "device") }))
            "GET decoders {id}" -> decoder(id!!.toInt())
            "GET accessgroups" -> ok("accessGroups", JSONArray(all("accessGroups")))
            "GET groups" -> ok("groups", JSONArray(all("groups").map {
                copy(it, "id", "name", "templateReference", "parentId").put("accessGroups", accessGroups(it))
            }))
            "GET groups {id}" -> byId("groups", id!!.toInt())?.let { 200 to groupView(it).toString() } ?: notFound()
            "PUT groups {id}" -> byId("groups", id!!.toInt())?.let { putGroup(it, JSONObject(body)) } ?: notFound()
            "POST groups {id} bindings" -> byId("groups", id!!.toInt())?.let { bindIntoGroup(it, JSONObject(body)) } ?: notFound()
            "GET dtwins" -> ok("dtwins", JSONArray(all("dtwins").map { dtwinView(it, false) }))
            "GET dtwins {id}" -> byId("dtwins", id!!.toInt())?.let { 200 to dtwinView(it, true).toString() } ?: notFound()
            "POST dtwins" -> createDtwin(JSONObject(body))
            "PUT dtwins {id}" -> byId("dtwins", id!!.toInt())?.let { putDtwin(it, JSONObject(body)) } ?: notFound()
            else -> 404 to error("unknown path")
        }
    }

    private fun signIn(body: String): Pair<Int, String?> {
        val form = body.split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (form["grant_type"] != "password" || form["username"].isNullOrEmpty() || form["password"].isNullOrEmpty()) {
            return 400 to error("invalid_grant")
        }
        val token = UUID.randomUUID().toString()
        tokens.add(token)
        return 200 to JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 86399)
            .put(".expires", java.util.Date(System.currentTimeMillis() + 86399000).toString()).toString()
    }

    // A decoder lists the dtwins whose binding slots hold it; each dtwin is a JSON string, as the app reads it.
    private fun decoder(id: Int): Pair<Int, String?> {
        val decoder = byId("decoders", id) ?: return notFound()
        val bindings = JSONArray()
        for (dtwin in all("dtwins")) for (slot in objects(dtwin.getJSONArray("bindings"))) {
            if (slot.optInt("decoder", -1) == id) bindings.put(JSONObject().put("reference", slot.getString("reference"))
                .put("dtwin", copy(dtwin, "id", "name", "templateReference").toString()))
        }
        return 200 to copy(decoder, "id", "device").put("bindings", bindings).toString()
    }

    private fun dtwinView(dtwin: JSONObject, full: Boolean): JSONObject {
        val id = dtwin.getInt("id")
        val view = copy(dtwin, "id", "name", "templateReference").put("groups", JSONArray(all("groups")
            .filter { group -> idsIn(group).contains(id) }.map { copy(it, "id", "name") }))
        if (!full) return view
        val names = template(dtwin.getString("templateReference"))
        return view.put("details", dtwin.optString("details")).put("timeZoneId", dtwin.optString("timeZoneId", "Romance Standard Time"))
            .put("accessGroups", accessGroups(dtwin))
            .put("bindings", JSONArray(objects(dtwin.getJSONArray("bindings")).map { slot ->
                val reference = slot.getString("reference")
                JSONObject().put("reference", reference).put("name", names[reference])
                    .put("decoder", if (slot.isNull("decoder")) JSONObject.NULL else JSONObject().put("id", slot.getInt("decoder")))
            }))
    }

    private fun groupView(group: JSONObject) = copy(group, "id", "name", "templateReference", "parentId")
        .put("children", JSONArray()).put("accessGroups", accessGroups(group))
        .put("bindings", JSONArray(objects(group.getJSONArray("bindings")).map { binding ->
            copy(binding, "reference", "name").put("dtwins", JSONArray(objects(binding.getJSONArray("dtwins")).map {
                copy(it, "id", "visible").put("name", byId("dtwins", it.getInt("id"))!!.getString("name"))
            }))
        }))

    // POST /dtwins: a new dtwin whose slots are its template's bindings, filled where the body names a decoder.
    private fun createDtwin(body: JSONObject): Pair<Int, String?> {
        val names = template(body.getString("templateReference"))
        if (names.isEmpty()) return 400 to error("unknown template")
        val id = all("dtwins").maxOf { it.getInt("id") } + 1
        val dtwin = JSONObject().put("id", id).put("name", body.getString("name")).put("details", body.optString("details"))
            .put("timeZoneId", body.optString("timeZoneId")).put("templateReference", body.getString("templateReference"))
            .put("accessGroups", JSONArray(ids(body.optJSONArray("accessGroups"))))
            .put("bindings", JSONArray(names.keys.map { JSONObject().put("reference", it).put("decoder", JSONObject.NULL) }))
        fillSlots(dtwin, body.getJSONArray("bindings"))?.let { return it }
        data.getJSONArray("dtwins").put(dtwin)
        return 200 to JSONObject().put("id", id).toString()
    }

    // PUT /dtwins/{id}: the slots the body names get its decoders, the others are emptied.
    private fun putDtwin(dtwin: JSONObject, body: JSONObject): Pair<Int, String?> {
        body.optString("name").takeIf { it.isNotEmpty() }?.let { dtwin.put("name", it) }
        body.optJSONArray("accessGroups")?.let { dtwin.put("accessGroups", JSONArray(ids(it))) }
        return fillSlots(dtwin, body.getJSONArray("bindings")) ?: (204 to null)
    }

    private fun fillSlots(dtwin: JSONObject, bindings: JSONArray): Pair<Int, String?>? {
        val wanted = objects(bindings).associate { b ->
            b.getString("reference") to (if (b.isNull("decoder")) null else b.getJSONObject("decoder").getInt("id"))
        }
        if (wanted.values.any { it != null && byId("decoders", it) == null }) return 400 to error("unknown decoder")
        for (slot in objects(dtwin.getJSONArray("bindings"))) slot.put("decoder", wanted[slot.getString("reference")] ?: JSONObject.NULL)
        return null
    }

    // PUT /groups/{id}: the body's bindings replace the group's, each holding the dtwins it lists.
    private fun putGroup(group: JSONObject, body: JSONObject): Pair<Int, String?> {
        val old = objects(group.getJSONArray("bindings")).associate { it.getString("reference") to it.optString("name") }
        val bindings = objects(body.getJSONArray("bindings")).map { b ->
            val reference = b.optString("reference")
            JSONObject().put("reference", reference).put("name", b.optString("name", old[reference] ?: ""))
                .put("dtwins", dtwinEntries(b.getJSONArray("dtwins")) ?: return 400 to error("unknown dtwin"))
        }
        body.optString("name").takeIf { it.isNotEmpty() }?.let { group.put("name", it) }
        group.put("bindings", JSONArray(bindings))
        return 204 to null
    }

    // POST /groups/{id}/bindings: the dtwins join the group's binding with that reference.
    private fun bindIntoGroup(group: JSONObject, body: JSONObject): Pair<Int, String?> {
        val binding = objects(group.getJSONArray("bindings")).firstOrNull { it.getString("reference") == body.getString("reference") }
            ?: return 400 to error("no binding with that reference")
        val added = dtwinEntries(body.getJSONArray("dtwins")) ?: return 400 to error("unknown dtwin")
        val present = ids(binding.getJSONArray("dtwins"))
        objects(added).filter { it.getInt("id") !in present }.forEach { binding.getJSONArray("dtwins").put(it) }
        return 204 to null
    }

    private fun dtwinEntries(list: JSONArray): JSONArray? {
        val entries = objects(list).map { JSONObject().put("id", it.getInt("id")).put("visible", it.optBoolean("visible", true)) }
        return if (entries.all { byId("dtwins", it.getInt("id")) != null }) JSONArray(entries) else null
    }

    private fun template(reference: String): Map<String, String> = all("templates")
        .firstOrNull { it.getString("reference") == reference }?.getJSONArray("bindings")
        ?.let { objects(it) }?.associate { it.getString("reference") to it.getString("name") } ?: emptyMap()

    private fun idsIn(group: JSONObject) = objects(group.getJSONArray("bindings")).flatMap { ids(it.getJSONArray("dtwins")) }

    private fun accessGroups(owner: JSONObject) = JSONArray(ids(owner.getJSONArray("accessGroups")).mapNotNull { byId("accessGroups", it) })

    // Ids of a list of numbers or of objects with an id.
    private fun ids(list: JSONArray?): List<Int> =
        (0 until (list?.length() ?: 0)).map { list!!.optJSONObject(it)?.getInt("id") ?: list.getInt(it) }

    private fun byId(key: String, id: Int) = all(key).firstOrNull { it.getInt("id") == id }

    private fun all(key: String) = objects(data.getJSONArray(key))

    private fun objects(list: JSONArray) = (0 until list.length()).map { list.getJSONObject(it) }

    private fun copy(from: JSONObject, vararg keys: String) = JSONObject().apply { keys.forEach { if (from.has(it)) put(it, from.get(it)) } }

    private fun ok(key: String, list: JSONArray): Pair<Int, String?> = 200 to JSONObject().put(key, list).toString()

    private fun notFound(): Pair<Int, String?> = 404 to error("not found")

    private fun notAllowed(): Pair<Int, String?> = 405 to error("method not allowed")

    private fun error(message: String) = JSONObject().put("error", message).toString()
}
