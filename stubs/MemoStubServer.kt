// Stands in for the memo server (pairings, devices, providers, memos, cities), in memory.
package stubs

import java.net.InetAddress
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class MemoStubServer {
    class Device(val id: String, var name: String, var location: String, var timeZone: String, val accounts: MutableMap<String, String>, var version: Int = 1)
    class Memo(val id: String, val displayId: String, val title: String, val groupId: String?, var imageHash: String?, val imageVariants: List<Int>?, var archived: Boolean = false)
    private class Pairing(var expiresAt: Long, var claim: Map<String, String>? = null, var token: String? = null)

    private val server = MockWebServer()
    private val tokens = mutableMapOf<String, Pair<String, Long>>()
    private val pairings = mutableMapOf<String, Pairing>()
    val devices = mutableMapOf<String, Device>()
    val memos = mutableMapOf<String, Memo>()
    val replacements = mutableListOf<Pair<String, String>>()
    var commercialOperations = true
    var screenReplacement = true
    var providersFailing = false
    private var next = 0
    private val cities = listOf("London" to "GB", "Paris" to "FR", "Berlin" to "DE", "New York" to "US", "San Francisco" to "US", "Toronto" to "CA", "Tokyo" to "JP", "Shanghai" to "CN", "Beijing" to "CN", "Hong Kong" to "CN", "Singapore" to "SG", "Sydney" to "AU")

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = synchronized(this@MemoStubServer) { answer(request) } }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    fun createAccount(seconds: Long = 3600) = synchronized(this) { "account-${++next}".let { it to token(it, seconds) } }

    fun addDisplay(account: String, name: String, timeZone: String = "UTC", location: String = "", role: String = "owner") = synchronized(this) {
        val id = "display-${++next}"
        devices[id] = Device(id, name, location, timeZone, mutableMapOf(account to role))
        id to token(id, 3600)
    }

    fun addMemo(displayId: String, title: String, imageHash: String? = null, imageVariants: List<Int>? = null, groupId: String? = null) = synchronized(this) {
        "memo-${++next}".also { memos[it] = Memo(it, displayId, title, groupId, imageHash, imageVariants) }
    }

    fun expirePairing(code: String) = synchronized(this) { pairings.getValue(code).expiresAt = 0 }

    private fun token(subject: String, seconds: Long): String {
        val expiry = Instant.now().epochSecond + seconds
        fun part(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
        return listOf("""{"alg":"HS256","typ":"JWT"}""", """{"sub":"$subject","exp":$expiry}""", "${++next}").joinToString(".", transform = ::part).also { tokens[it] = subject to expiry }
    }

    private fun json(value: Any?): JsonElement = when (value) {
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map(::json))
        is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { "${it.key}" to json(it.value) })
        else -> JsonPrimitive(value as String?)
    }

    private fun ok(data: Any?) = MockResponse().setBody(json(mapOf("data" to data)).toString())
    private fun fail(status: Int, message: String) = MockResponse().setResponseCode(status).setBody(json(mapOf("message" to message)).toString())

    private fun answer(request: RecordedRequest): MockResponse {
        val now = Instant.now().epochSecond
        val segments = request.requestUrl!!.pathSegments
        val route = "${request.method} " + segments.mapIndexed { index, segment -> if (index == 1) "*" else segment }.joinToString("/")
        val id = segments.getOrNull(1).orEmpty()
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
        fun field(name: String) = body[name]?.jsonPrimitive?.contentOrNull
        val subject = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]?.takeIf { it.second > now }?.first
        val account = subject?.takeIf { it !in devices }
        fun device(device: Device) = mapOf("" to device.id, "name" to device.name, "location" to device.location, "timeZone" to device.timeZone, "role" to device.accounts[subject], "version" to device.version)
        fun memo(memo: Memo) = mapOf("" to memo.id, "displayId" to memo.displayId, "groupId" to memo.groupId, "title" to memo.title, "imageHash" to memo.imageHash, "imageVariants" to memo.imageVariants, "archived" to memo.archived)
        fun visible(device: Device?) = device != null && (subject == device.id || subject in device.accounts)
        val pairing = pairings[id]
        return when {
            route == "POST pairings" -> "%06d".format(++next % 1000000).let { code -> Pairing(now + 600).also { pairings[code] = it }.let { ok(mapOf("code" to code, "expiresAt" to Instant.ofEpochSecond(it.expiresAt).toString())) } }
            route.startsWith("GET pairings/") && pairing != null -> ok(mapOf("status" to if (pairing.claim != null) "claimed" else if (pairing.expiresAt < now) "expired" else "pending", "claim" to pairing.claim, "token" to pairing.token))
            pairing == null && route.startsWith("POST pairings/") || route.startsWith("GET pairings/") -> fail(404, "No such code")
            account == null && route == "POST pairings/*/claim" || subject == null -> fail(401, "Sign in again")
            route == "POST pairings/*/claim" -> if (pairing!!.claim != null) fail(409, "Code already used") else if (pairing.expiresAt < now) fail(410, "Code expired") else {
                val name = field("name").orEmpty()
                val zone = field("timeZone") ?: "UTC"
                val (displayId, token) = addDisplay(account!!, name, zone)
                pairing.claim = mapOf("" to account, "name" to name, "timeZone" to zone, "displayId" to displayId)
                pairing.token = token
                ok(pairing.claim)
            }
            route == "GET devices" -> ok(devices.values.filter { subject in it.accounts }.map(::device))
            route == "GET providers" -> if (providersFailing) fail(503, "Providers unavailable") else ok(mapOf("commercialOperations" to commercialOperations, "screenReplacement" to screenReplacement))
            route == "GET memos" -> ok(memos.values.filter { visible(devices[it.displayId]) && (account != null || !it.archived) }.map(::memo))
            route == "GET cities" -> request.requestUrl!!.queryParameter("q").orEmpty().let { query -> ok(cities.filter { it.first.contains(query, true) }.map { mapOf("name" to it.first, "country" to it.second) }) }
            route == "POST memo-groups/*/archive" -> ok(memos.values.filter { it.groupId == id && visible(devices[it.displayId]) }.onEach { it.archived = true }.map(::memo))
            route.contains(" devices/") -> devices[id]?.takeIf(::visible)?.let {
                when {
                    route == "GET devices/*" -> ok(device(it))
                    route == "POST devices/*/replacement" -> { replacements += subject!! to id; ok(device(it)) }
                    body["version"]?.jsonPrimitive?.intOrNull != it.version -> fail(409, "This room was changed elsewhere")
                    else -> { it.name = field("name") ?: it.name; it.location = field("location") ?: it.location; it.timeZone = field("timeZone") ?: it.timeZone; it.version++; ok(device(it)) }
                }
            } ?: fail(404, "No such device")
            route.startsWith("DELETE memos/") || route == "POST memos/*/archive" -> memos[id]?.takeIf { visible(devices[it.displayId]) }?.let {
                if (request.method == "DELETE") { memos -= id; ok(null) } else { it.archived = true; ok(memo(it)) }
            } ?: fail(404, "No such memo")
            else -> fail(404, "No such route")
        }
    }
}

fun main(args: Array<String>) {
    val stub = MemoStubServer()
    println("${stub.start(args.firstOrNull()?.toInt() ?: 0)} account token ${stub.createAccount().second}")
    Thread.currentThread().join()
}
