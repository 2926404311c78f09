/*
 * Talks to an upload service over HTTP and keeps upload progress in a local SQLite table. Api
 * builds its base URL from a stored override or a string resource, and it reads the signed-in
 * session from JSON kept in preferences on each access. raw sends a bearer-authorized JSON call
 * and discards the answer if the account generation or user changed while the call was in flight.
 * refreshUserToken goes through raw and stores the new session. UploadDao holds one row per
 * upload, keyed by id, and each update overwrites the whole row.
 */
package com.jallador.core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * code and message come from the server's error body, and status is the HTTP status, or 409 for a
 * session change.
 */
class ApiException(val code: String, message: String, val status: Int) : Exception(message)

@Serializable data class User(val id: String)
@Serializable data class Session(val accessToken: String, val refreshToken: String, val user: User)
@Serializable data class UploadGrant(val id: String, val state: String, val uploadUrl: String, val transport: String, val storageApiKey: String? = null, val bucket: String, val objectName: String, val chunkSize: Long)

/**
 * The fields are in the same order as the table columns. upload() reads by column position and
 * updateUpload binds by position, so reordering either side breaks both.
 */
data class UploadRecord(val id: String, val userId: String, val spaceId: String, val filename: String, val mime: String, val bytes: Long, val checksum: String, val targets: String, val albumId: String?, val path: String, val state: String, val remoteId: String?, val tusUrl: String?, val offset: Long, val progress: Int, val failureMessage: String?)

class UploadDao(context: Context) : SQLiteOpenHelper(context, "uploads.db", null, 1) {
    /**
     * Only id has a declared type. The other columns take whatever values updateUpload binds.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE uploads(id TEXT PRIMARY KEY,userId,spaceId,filename,mime,bytes,checksum,targets,albumId,path,state,remoteId,tusUrl,offset,progress,failureMessage)")
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    /**
     * Returns null when no row has that id.
     */
    fun upload(id: String) = readableDatabase.use { it.rawQuery("SELECT * FROM uploads WHERE id=?", arrayOf(id)).use { row ->
        if (!row.moveToFirst()) null else UploadRecord(row.getString(0), row.getString(1), row.getString(2), row.getString(3), row.getString(4), row.getLong(5), row.getString(6), row.getString(7), row.getString(8), row.getString(9), row.getString(10), row.getString(11), row.getString(12), row.getLong(13), row.getInt(14), row.getString(15))
    } }
    /**
     * REPLACE inserts the row or overwrites the existing row with the same id, so every field must
     * be supplied, not just the changed ones.
     */
    fun updateUpload(record: UploadRecord) = with(record) { writableDatabase.use { it.execSQL("REPLACE INTO uploads VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", arrayOf(id, userId, spaceId, filename, mime, bytes, checksum, targets, albumId, path, state, remoteId, tusUrl, offset, progress, failureMessage)) } }
    fun removeUpload(id: String) = writableDatabase.use { it.execSQL("DELETE FROM uploads WHERE id=?", arrayOf(id)) }
}

class Api(context: Context) {
    private val prefs = context.getSharedPreferences("core", Context.MODE_PRIVATE)
    /**
     * A stored "upload_api_url" takes precedence over the bundled resource.
     */
    private val base = prefs.getString("upload_api_url", null) ?: context.getString(R.string.upload_api_url)
    val json = Json { ignoreUnknownKeys = true }
    val http = OkHttpClient()
    val dao = UploadDao(context)
    /**
     * Reads 0 when no generation has been stored.
     */
    val accountGeneration get() = prefs.getLong("account_generation", 0)
    /**
     * Re-decoded from preferences on each access, and null when no session is stored.
     */
    val session get() = prefs.getString("session", null)?.let { json.decodeFromString<Session>(it) }

    suspend fun raw(path: String, method: String = "POST", body: JsonObject = objectOf(), generation: Long, expectedUserId: String): JsonElement {
        val request = Request.Builder().url(uploadUrl(path, "")).method(method, body.toString().toRequestBody("application/json".toMediaType())).header("Authorization", "Bearer ${session?.accessToken}").build()
        // The blocking call runs on the IO dispatcher, and the whole body is read as a string.
        val (status, text) = withContext(Dispatchers.IO) { http.newCall(request).execute().use { it.code to it.body!!.string() } }
        // This check runs after the response arrives and before it is parsed. If the account
        // changed meanwhile, even a successful answer is dropped with a 409 "session_changed".
        if (accountGeneration != generation || session?.user?.id != expectedUserId) throw ApiException("session_changed", "The sign-in account changed.", 409)
        val answer = json.parseToJsonElement(text).jsonObject
        // A non-2xx answer must carry "code" and "message". getValue throws NoSuchElementException
        // if either key is absent.
        if (status !in 200..299) throw ApiException(answer.getValue("code").jsonPrimitive.content, answer.getValue("message").jsonPrimitive.content, status)
        // Callers receive only the "data" member, or JsonNull when it is missing.
        return answer["data"] ?: JsonNull
    }

    suspend fun refreshUserToken(token: String, userId: String) {
        // Returns silently unless the stored session still has this exact access token and user,
        // so a refresh already done elsewhere, or a changed account, is left alone.
        val current = session?.takeIf { it.accessToken == token && it.user.id == userId } ?: return
        // The generation is captured at call time, so a sign-out during the refresh makes raw
        // throw before any session is stored.
        val refreshed = json.decodeFromJsonElement<Session>(raw("auth/refresh", body = objectOf("refreshToken" to j(current.refreshToken)), generation = accountGeneration, expectedUserId = userId))
        prefs.edit().putString("session", json.encodeToString(refreshed)).apply()
    }

    /**
     * Relative paths resolve against the base URL. A base ending in a slash keeps its last
     * segment, while one without a slash has that segment replaced. The !! throws if the path
     * cannot be resolved.
     */
    fun uploadUrl(url: String, transport: String) = base.toHttpUrl().resolve(url)!!.toString()
}

fun objectOf(vararg pairs: Pair<String, JsonElement>) = JsonObject(mapOf(*pairs))
fun j(value: String) = JsonPrimitive(value)
fun j(value: Long) = JsonPrimitive(value)
