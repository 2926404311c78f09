/*
 * Talks to the memo server over HTTP and tracks which photos may be shown. request sends a JSON
 * call with the current bearer token on the IO dispatcher and hands the raw response to
 * handlePhotoAccess. It then unwraps the data field, or throws MemoRequestException for a non-2xx
 * status. PhotoAccess keeps time-limited grants per id, and each change returns the photo hashes
 * that no live grant still uses.
 */
package app.lorsaza.memo

import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * status is the HTTP status code; the device page checks it for 409.
 */
class MemoRequestException(val status: Int, message: String) : Exception(message)

@Serializable
data class MemoNote(@SerialName("") val id: String, val displayId: String? = null, val groupId: String? = null, val imageHash: String? = null, val imageVariants: List<Int>? = null, val title: String = "")

class MemoClient(val server: String, var token: String = "") {
    /**
     * Unknown keys are ignored, so extra server fields do not break decoding.
     */
    val json = Json { ignoreUnknownKeys = true }
    val photoManifests = mutableMapOf<String, List<Int>>()
    val photoAccess = PhotoAccess()
    val replacements = mutableSetOf<Pair<String, String>>()
    private val http = OkHttpClient()

    suspend fun request(route: String, method: String = "GET", body: JsonElement? = null): JsonElement {
        // The server and token are captured before the call, so a token change mid-request does
        // not reach handlePhotoAccess.
        val identity = photoIdentity()
        val token = token
        val (status, line, bytes) = withContext(Dispatchers.IO) {
            // GET sends no body, since OkHttp rejects one; other methods send the given JSON or
            // {}.
            val content = (body ?: JsonObject(emptyMap())).toString().toRequestBody("application/json".toMediaType()).takeIf { method != "GET" }
            http.newCall(Request.Builder().url(server + route).header("Authorization", "Bearer $token").method(method, content).build()).execute().use { Triple(it.code, "${it.code} ${it.message}", it.body!!.bytes()) }
        }
        // The raw bytes reach handlePhotoAccess before the status check, so it sees error
        // responses too.
        handlePhotoAccess(identity, route, method, token, bytes)
        val answer = runCatching { json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrNull()
        // The server's message field is preferred; otherwise the status line is used, such as "404
        // Not Found".
        if (status !in 200..299) throw MemoRequestException(status, answer?.get("message")?.jsonPrimitive?.contentOrNull ?: line)
        return answer?.get("data") ?: JsonNull
    }

    fun photoIdentity() = server to token

    /**
     * Reads exp from the token's second dot-separated part, decoded as URL-safe Base64 JSON, and
     * returns the seconds left. A token expiring 90 seconds from now gives 90, and an expired or
     * unreadable one gives 0.
     */
    fun tokenRemaining(token: String): Long = runCatching {
        (json.parseToJsonElement(Base64.getUrlDecoder().decode(token.split(".")[1]).decodeToString()).jsonObject.getValue("exp").jsonPrimitive.long - System.currentTimeMillis() / 1000).coerceAtLeast(0)
    }.getOrDefault(0)

    /**
     * With variants [200, 800] and hash "abc", size 800 gives "abc-800" and size 400 gives null.
     */
    fun photoKey(variants: List<Int>, hash: String, size: Int) = "$hash-$size".takeIf { size in variants }

    fun discardPhotos(hashes: Set<String>) { photoManifests -= hashes }

    fun hasReplacement(account: String, deviceId: String) = account to deviceId in replacements

    class PhotoAccess {
        private class Grant(val displayId: String?, val hash: String, val expiry: Long, val groupId: String?)
        private val grants = mutableMapOf<String, Grant>()

        /**
         * Drops expired grants, then returns the hashes of removed or expired grants that no
         * remaining grant uses. If grants a and b share hash H, revoking a returns nothing, and
         * revoking b afterwards returns {H}.
         */
        private fun ended(removed: List<Grant?>): Set<String> {
            val expired = grants.filterValues { it.expiry <= System.currentTimeMillis() }
            grants -= expired.keys
            return (removed.filterNotNull() + expired.values).map { it.hash }.toSet() - grants.values.map { it.hash }.toSet()
        }

        fun allow(id: String, displayId: String?, hash: String, seconds: Long, groupId: String?) = ended(listOf(grants.put(id, Grant(displayId, hash, System.currentTimeMillis() + seconds * 1000, groupId))))
        fun revoke(id: String) = invalidate(id)
        fun invalidate(id: String) = ended(listOf(grants.remove(id)))
        /**
         * filterValues builds a copy, so removing from grants while mapping its keys is allowed.
         */
        fun invalidateGroup(groupId: String) = ended(grants.filterValues { it.groupId == groupId }.keys.map { grants.remove(it) })
        fun retainDisplays(ids: Set<String>) = ended(grants.filterValues { it.displayId !in ids }.keys.map { grants.remove(it) })
        fun allows(id: String, hash: String) = grants[id]?.let { it.hash == hash && it.expiry > System.currentTimeMillis() } == true
    }
}
