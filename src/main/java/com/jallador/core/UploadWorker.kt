/*
 * Runs one staged upload as a background WorkManager job, looked up by its id. The job asks the
 * server for an upload grant, then either finishes at once or sends the file in chunks. Chunks go
 * as tus PATCH requests or as PUTs to per-part URLs. Offset and progress are saved after every
 * chunk, so a later run resumes where the last one stopped. Each network step first checks that
 * the account generation and signed-in user still match the values captured at the start. Errors
 * mark the record failed, and the returned Result chooses between a permanent failure and a retry
 * with the backoff set in schedule.
 */
package com.jallador.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    private val api = Api(context)
    override suspend fun doWork(): Result {
        val id = inputData.getString("id") ?: return Result.failure()
        // The generation is read once, before anything else. checkOwner compares against this
        // value for the rest of the run.
        val accountGeneration = api.accountGeneration
        // A record that is no longer in the dao ends the job as success, so there is nothing left
        // to retry.
        var upload = api.dao.upload(id) ?: return Result.success()
        // Records being cancelled are never uploaded. The job fails without a retry.
        if (upload.state in listOf("cancelling", "cancel_failed")) return Result.failure()
        if (api.accountGeneration != accountGeneration) return Result.failure()
        if (api.session?.user?.id != upload.userId) return Result.failure()
        // The 409 status thrown here falls into the failure list of the final catch, so the job is
        // not retried under a different account.
        fun checkOwner() { if (api.accountGeneration != accountGeneration || api.session?.user?.id != upload.userId) throw ApiException("session_changed", "The sign-in account changed.", 409) }
        // The captured generation and owner id are passed on to api.raw, in addition to the local
        // check.
        suspend fun ownedRequest(path: String, method: String = "POST", body: JsonObject = objectOf()): JsonElement {
            checkOwner()
            return api.raw(path, method, body, generation = accountGeneration, expectedUserId = upload.userId)
        }
        // Sends the request with the owner's token. On a 401 it refreshes the token and sends once
        // more. Every rejection closes the response before throwing. When resume is true, a 400 is
        // returned to the caller instead of thrown.
        suspend fun transfer(grant: UploadGrant, builder: Request.Builder, resume: Boolean = false): Response {
            checkOwner()
            val requestToken = api.session?.takeIf { it.user.id == upload.userId }?.accessToken ?: throw ApiException("session_changed", "Sign in to resume your own uploads.", 401)
            var response = withContext(Dispatchers.IO) { api.http.newCall(builder.header("Authorization", "Bearer $requestToken").build()).execute() }
            // The account can change while the blocking call runs, so ownership is checked again
            // and the response is closed before rethrowing.
            try { checkOwner() } catch (failure: Exception) { response.close(); throw failure }
            if (response.code == 401) {
                response.close()
                api.refreshUserToken(requestToken, upload.userId)
                val refreshedToken = api.session?.takeIf { it.user.id == upload.userId }?.accessToken ?: throw ApiException("session_changed", "The sign-in account changed.", 409)
                // header() replaces the earlier Authorization value, so the same builder is reused
                // with the refreshed token.
                response = withContext(Dispatchers.IO) { api.http.newCall(builder.header("Authorization", "Bearer $refreshedToken").build()).execute() }
                try { checkOwner() } catch (failure: Exception) { response.close(); throw failure }
            }
            // A stored resumable address that returns 404 or 410 is cleared together with its
            // offset. The IOException then leads to a retry, and the next run creates a new
            // address.
            if (response.code in listOf(404, 410) && grant.storageApiKey != null && upload.tusUrl != null) {
                response.close()
                upload = upload.copy(tusUrl = null, offset = 0, progress = 0); api.dao.updateUpload(upload)
                throw IOException("The resumable address expired. A new upload will start automatically.")
            }
            // Only 410s that missed the case above reach this check. For example, a 400 with
            // resume false becomes upload_rejected with status 400, which ends in Result.failure.
            if (response.code in listOf(401, 403, 410) || (response.code == 400 && !resume)) {
                val statusCode = response.code
                response.close()
                throw ApiException("upload_rejected", "The upload is unavailable. Check your account and sharing permissions.", statusCode)
            }
            return response
        }
        // Adds the tus version header to every request, plus the apikey header only when the grant
        // carries a storage key.
        fun tusRequest(grant: UploadGrant, url: String) = Request.Builder().url(url).header("Tus-Resumable", "1.0.0").also { builder -> grant.storageApiKey?.let { key -> builder.header("apikey", key) } }

        try {
            // Foreground status is requested before any network work, so the long transfer runs
            // under a visible notification.
            setForeground(foreground(upload.filename))
            val grant = try {
                // The record id is sent as idempotencyKey on every run of the same upload.
                api.json.decodeFromJsonElement<UploadGrant>(ownedRequest("uploads", body = objectOf("spaceId" to j(upload.spaceId), "filename" to j(upload.filename), "mime" to j(upload.mime), "bytes" to j(upload.bytes), "checksum" to j(upload.checksum), "targets" to api.json.parseToJsonElement(upload.targets), "albumId" to (upload.albumId?.let { j(it) } ?: JsonNull), "idempotencyKey" to j(upload.id))))
            } catch (error: ApiException) {
                // Only upload_cancelled is handled here. If the owner is still signed in, the
                // staged file and the record are removed. Otherwise the job fails and leaves the
                // record in place.
                if (error.code != "upload_cancelled") throw error
                if (api.session?.user?.id == upload.userId) {
                    upload = upload.copy(state = "cancelling"); api.dao.updateUpload(upload)
                    withContext(Dispatchers.IO) { File(upload.path).delete() }
                    api.dao.removeUpload(id)
                    return Result.success()
                }
                return Result.failure()
            }
            checkOwner()
            when (grant.state) {
                "cancelled" -> {
                    upload = upload.copy(remoteId = grant.id, state = "cancelling"); api.dao.updateUpload(upload)
                    withContext(Dispatchers.IO) { File(upload.path).delete() }
                    api.dao.removeUpload(id)
                    return Result.success()
                }
                "ready", "processing" -> {
                    // The server already holds the file. The record is marked complete and the
                    // staged copy is deleted.
                    api.dao.updateUpload(upload.copy(remoteId = grant.id, state = grant.state, failureMessage = null, progress = 100))
                    File(upload.path).delete()
                    return Result.success()
                }
                else -> {
                    // A failed grant whose staged file is gone asks the server to retry processing
                    // instead of sending the bytes again.
                    if (grant.state == "failed" && !File(upload.path).exists()) {
                        ownedRequest("uploads/${grant.id}/retry")
                        api.dao.updateUpload(upload.copy(remoteId = grant.id, state = "processing", failureMessage = null, progress = 100))
                        return Result.success()
                    }
                    // Every other state needs the local file. Without it the job fails permanently
                    // with status 400.
                    if (!File(upload.path).exists()) throw ApiException("original_unavailable", "The staged original is unavailable.", 400)
                    upload = upload.copy(remoteId = grant.id, state = "uploading"); api.dao.updateUpload(upload)
                }
            }
            // A saved tus address is dropped when the grant has no storage key, so the grant's own
            // upload URL is used instead.
            if (grant.storageApiKey == null && upload.tusUrl != null) {
                upload = upload.copy(tusUrl = null); api.dao.updateUpload(upload)
            }
            val tusUrl = upload.tusUrl ?: api.uploadUrl(grant.uploadUrl, grant.transport)
            var endpoint = tusUrl
            // A creation request is sent only with a storage key and no saved address. It is an
            // empty POST carrying Upload-Length and Upload-Metadata, whose comma-joined pairs are
            // a key, a space and the Base64 of the value, e.g. "cacheControl " followed by the
            // Base64 of "3600".
            if (grant.storageApiKey != null && upload.tusUrl == null) {
                val metadata = mapOf("bucketName" to grant.bucket, "objectName" to grant.objectName, "contentType" to upload.mime, "cacheControl" to "3600").entries.joinToString(",") { (key, value) -> "$key ${Base64.encodeToString(value.toByteArray(), Base64.NO_WRAP)}" }
                val start = tusRequest(grant, tusUrl).header("Upload-Length", upload.bytes.toString()).header("Upload-Metadata", metadata).post(byteArrayOf().toRequestBody(null))
                transfer(grant, start, true).use { response ->
                    // A rejected creation is finished as an already stored original
                    if (response.code in listOf(400, 409)) {
                        ownedRequest("uploads/${grant.id}/complete")
                        api.dao.updateUpload(upload.copy(remoteId = grant.id, state = "processing", failureMessage = null, progress = 100))
                        File(upload.path).delete()
                        return Result.success()
                    }
                    if (!response.isSuccessful) throw IOException("Could not start the resumable upload.")
                    // Location may be relative, so it is resolved against the request URL. Saving
                    // the endpoint before the first chunk lets a retry skip creation.
                    val location = response.header("Location").orEmpty(); endpoint = response.request.url.resolve(location)!!.toString()
                }
                upload = upload.copy(tusUrl = endpoint); api.dao.updateUpload(upload)
            }
            // HEAD reads how many bytes the server already has. This runs for both transports,
            // against the endpoint.
            var offset = transfer(grant, tusRequest(grant, endpoint).head()).use { response ->
                if (!response.isSuccessful) throw IOException("Could not resume the original.")
                response.header("Upload-Offset")?.toLongOrNull() ?: throw ApiException("invalid_offset", "The upload offset is missing.", 400)
            }
            // The offset must lie between 0 and the file size. For example, 2_500_000 of
            // 10_000_000 bytes gives progress 100*2_500_000/10_000_000 = 25.
            if (offset < 0 || offset > upload.bytes) throw ApiException("invalid_offset", "The upload offset is invalid.", 400)
            upload = upload.copy(offset = offset, progress = (100 * offset / upload.bytes).toInt()); api.dao.updateUpload(upload)
            RandomAccessFile(upload.path, "r").use { file ->
                while (offset < upload.bytes) {
                    // Returning retry when stopped keeps the last saved offset for the next run.
                    if (isStopped) return Result.retry()
                    // The last chunk is shorter. With chunkSize 5_242_880, 12_000_000 bytes and
                    // offset 10_485_760, size is 1_514_240.
                    val size = minOf(grant.chunkSize, upload.bytes - offset).toInt()
                    val bytes = ByteArray(size)
                    file.seek(offset); file.readFully(bytes)
                    if (grant.transport == "multipart") {
                        // Part numbers start at 1 and are derived from the offset. Offset
                        // 10_485_760 with chunkSize 5_242_880 gives part 3.
                        val partNumber = offset / grant.chunkSize + 1
                        val part = try {
                            ownedRequest("uploads/${grant.id}/parts/$partNumber").jsonObject
                        } catch (error: ApiException) {
                            // A moved position becomes an IOException, so the job retries and
                            // re-reads the offset instead of failing.
                            if (error.code == "upload_offset_changed") throw IOException("The upload position changed. It will resume automatically.")
                            throw error
                        }
                        val partUrl = part.getValue("url").jsonPrimitive.content
                        // The part URL must be https, and its declared byte count must equal this
                        // chunk's size. Anything else fails permanently with invalid_upload.
                        if (!partUrl.startsWith("https://") || part.getValue("bytes").jsonPrimitive.long != size.toLong()) throw ApiException("invalid_upload", "Invalid upload authorization.", 400)
                        checkOwner()
                        withContext(Dispatchers.IO) {
                            // Unlike transfer, this PUT adds no Authorization header and no
                            // refresh step.
                            api.http.newCall(Request.Builder().url(partUrl).put(bytes.toRequestBody("application/octet-stream".toMediaType())).build()).execute()
                        }.use { response ->
                            checkOwner()
                            if (!response.isSuccessful) throw IOException("Upload interrupted. It will resume automatically.")
                        }
                        // The offset advances locally by the chunk size, because no offset is read
                        // from the part response.
                        offset += size
                    } else {
                        // A 409 means the server's offset differs. The retry's HEAD request picks
                        // up the correct value.
                        transfer(grant, tusRequest(grant, endpoint).header("Upload-Offset", offset.toString()).patch(bytes.toRequestBody("application/offset+octet-stream".toMediaType()))).use { response ->
                            if (response.code == 409) throw IOException("The upload offset changed. It will resume automatically.")
                            if (!response.isSuccessful) throw IOException("Upload interrupted. It will resume automatically.")
                            val newOffset = response.header("Upload-Offset")?.toLongOrNull() ?: throw ApiException("invalid_offset", "The upload offset is missing.", 400)
                            // The server must report exactly offset plus size. Any other value
                            // fails permanently instead of skipping or repeating bytes.
                            if (newOffset != offset + size || newOffset > upload.bytes) throw ApiException("invalid_offset", "The upload offset is invalid.", 400)
                            offset = newOffset
                        }
                    }
                    // Saving after every chunk bounds the work lost on an interruption to a single
                    // chunk.
                    upload = upload.copy(offset = offset, progress = (100 * offset / upload.bytes).toInt()); api.dao.updateUpload(upload)
                }
            }
            // Completion is requested only after every byte has been sent, and the staged file is
            // deleted only after that.
            ownedRequest("uploads/${grant.id}/complete")
            api.dao.updateUpload(upload.copy(state = "processing", progress = 100, failureMessage = null))
            File(upload.path).delete()
            return Result.success()
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            upload = upload.copy(state = if (upload.state == "cancelling") "cancel_failed" else "failed", failureMessage = error.message ?: "Upload interrupted.")
            api.dao.updateUpload(upload)
            // Client-side statuses such as 400 or 409 end the job. Plain exceptions and other
            // statuses are retried with exponential backoff.
            return if (error is ApiException && error.status in listOf(400, 401, 403, 404, 409, 410)) Result.failure() else Result.retry()
        }
    }
    private fun foreground(name: String): ForegroundInfo {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26. Creating the same channel id again on each
        // run is allowed.
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel("uploads", "Memory uploads", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(applicationContext, "uploads").setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("Sharing your memories").setContentText(name).setOngoing(true).build()
        // From API 29 the foreground service is declared as data sync. Every upload uses the fixed
        // id 1101.
        return if (Build.VERSION.SDK_INT >= 29) ForegroundInfo(1101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) else ForegroundInfo(1101, notification)
    }
    companion object {
        /**
         * Each upload gets unique work named by its id. KEEP leaves a queued or running job alone,
         * while resume uses REPLACE to start over. The job waits for any network connection and
         * backs off exponentially from 30 seconds.
         */
        fun schedule(context: Context, id: String, resume: Boolean = false) {
            WorkManager.getInstance(context).enqueueUniqueWork("upload-$id", if (resume) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<UploadWorker>().setInputData(workDataOf("id" to id)).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build())
        }
    }
}
