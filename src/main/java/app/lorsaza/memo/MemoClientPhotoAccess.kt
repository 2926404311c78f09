/*
 * Updates cached photo access from one API response, but only when the given identity pair equals
 * the current photo identity. Memo delete or archive routes and memo-group archive routes
 * invalidate by the id in the path. Any other route has its JSON "data" read: a devices listing
 * trims access to the displays it names. Otherwise each memo is either invalidated when archived,
 * revoked, or allowed with the token's remaining time. Each resulting value from photoAccess goes
 * to discardPhotos.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun MemoClient.handlePhotoAccess(identity: Pair<String, String>, route: String, method: String, token: String, bytes: ByteArray) {
    if (photoIdentity() != identity) return

    if (
        route.startsWith("memos/") &&
        (method == "DELETE" || (method == "POST" && route.endsWith("/archive")))
    ) {
        // The id is the second path segment, so "memos/42/archive" yields "42".
        discardPhotos(photoAccess.invalidate(route.split("/")[1]))
        return
    }

    if (
        route.startsWith("memo-groups/") &&
        method == "POST" &&
        route.endsWith("/archive")
    ) {
        discardPhotos(photoAccess.invalidateGroup(route.split("/")[1]))
        return
    }

    // A body that is not valid JSON, is not an object, or lacks "data" ends handling with no
    // change.
    val data = runCatching { json.parseToJsonElement(bytes.decodeToString()).jsonObject["data"] }.getOrNull() ?: return

    if (route == "devices" && method == "GET") {
        if (data is JsonArray) discardPhotos(
            photoAccess.retainDisplays(data.mapNotNull { value ->
                value.jsonObject[""]?.jsonPrimitive?.content
            }.toSet()),
        )
        return
    }

    // An object counts as a list through its "items" or "targets" array, otherwise as one memo; a
    // primitive data value stops handling.
    val memos = when (data) {
        is JsonArray -> data
        is JsonObject -> data["items"] as? JsonArray ?: data["targets"] as? JsonArray ?: JsonArray(listOf(data))
        else -> null
    } ?: return

    memos.forEach { value ->
        val memo = value as? JsonObject ?: return@forEach
        val id = memo[""]?.jsonPrimitive?.content ?: return@forEach
        // Any one of these three archive signals is enough to drop access.
        if (
            memo["archived"] == JsonPrimitive(true) ||
            memo["status"] == JsonPrimitive("archived") ||
            memo["archivedAt"]?.jsonPrimitive?.contentOrNull?.isNotBlank() == true
        ) {
            // A memo in a group invalidates the whole group rather than only itself.
            val groupId = memo["groupId"]?.jsonPrimitive?.contentOrNull
            discardPhotos(
                if (groupId == null) photoAccess.invalidate(id) else photoAccess.invalidateGroup(groupId),
            )
            return@forEach
        }

        val note = runCatching {
            json.decodeFromJsonElement(MemoNote.serializer(), memo)
        }.getOrNull() ?: return@forEach
        // A hash failing the pattern is treated as absent, so the note is revoked instead of
        // allowed.
        val hash = note.imageHash?.takeIf { it.matches(Regex("")) }
        discardPhotos(
            if (hash == null) photoAccess.revoke(note.id) else photoAccess.allow(
                note.id,
                note.displayId,
                hash,
                tokenRemaining(token),
                note.groupId,
            ),
        )

        // Variants are cached under the hash only while access stands and both the 256 and 512
        // keys resolve.
        if (hash != null && photoAccess.allows(note.id, hash)) {
            note.imageVariants?.let { variants ->
                variants.takeIf {
                    photoKey(it, hash, 256) != null && photoKey(it, hash, 512) != null
                }?.let { photoManifests[hash] = it }
            }
        }
    }
}
