/*
 * Tests UploadWorker through WorkManager's test helper, with a synchronous executor, against
 * UploadStubServer. Each upload is staged as 2500 random bytes in filesDir plus a queued
 * UploadRecord in UploadDao. run schedules the unique work, marks its delay and constraints as
 * met, and polls until the work finishes or is enqueued again for a retry. The tests cover tus and
 * multipart transfers with a single token refresh, resuming from the server offset, rejected
 * uploads, server-side ready and cancelled states, and a record that belongs to another user.
 */
package com.jallador.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.UploadStubServer

@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val stub = UploadStubServer()
    private val dao = UploadDao(context)

    @Before fun signIn() {
        // The test WorkManager must exist before any schedule call. SynchronousExecutor runs each
        // work item on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Signs "ana" in. Records staged with another userId then belong to someone other than the
        // session's user.
        context.getSharedPreferences("core", Context.MODE_PRIVATE).edit().putString("upload_api_url", stub.url).putString("session", stub.signIn("ana")).putLong("account_generation", 1).commit()
    }

    @After fun close() = stub.close()

    private fun stage(id: String, userId: String = "ana"): ByteArray {
        // Seeding Random with the id's hash gives the same 2500 bytes for each id, which the
        // stub's received bytes are compared against.
        val bytes = Random(id.hashCode()).nextBytes(2500)
        val file = File(context.filesDir, id).apply { writeBytes(bytes) }
        // The record points at the staged file, declares 2500 bytes and starts in state "queued".
        dao.updateUpload(UploadRecord(id, userId, "space-1", "$id.jpg", "image/jpeg", 2500, "sha256", "[]", null, file.path, "queued", null, null, 0, 0, null))
        return bytes
    }

    private fun run(id: String): WorkInfo {
        UploadWorker.schedule(context, id)
        val work = WorkManager.getInstance(context)
        // The unique name "upload-$id" must hold exactly one work item, or single() throws.
        val queued = work.getWorkInfosForUniqueWork("upload-$id").get().single()
        // Lifting the initial delay and constraints lets the work run at once under the test
        // driver.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setInitialDelayMet(queued.id); setAllConstraintsMet(queued.id) }
        while (true) {
            val info = work.getWorkInfoById(queued.id).get()!!
            // && binds tighter than ||. A retry therefore returns as soon as the state is ENQUEUED
            // with more attempts than when first read. For example, an interrupted upload goes
            // from 0 attempts to 1 and comes back enqueued.
            if (info.state.isFinished || info.state == ENQUEUED && info.runAttemptCount > queued.runAttemptCount) return info
            Thread.sleep(10)
        }
    }

    @Test fun sendsWholeFileOverTusAndMultipartRefreshingAnExpiredTokenOnce() {
        // Three cases: tus with a storage key, multipart without one, and tus whose grant token
        // has expired. Only the last one refreshes, so the count ends at 1.
        for ((transport, storageApiKey, expire) in listOf(Triple("tus", "storage-key", false), Triple("multipart", null, false), Triple("tus", null, true))) {
            stub.transport = transport; stub.storageApiKey = storageApiKey; stub.expireOnGrant = expire
            val id = "$transport-$storageApiKey-$expire"
            val bytes = stage(id)
            assertEquals(SUCCEEDED, run(id).state)
            val record = dao.upload(id)!!
            println("upload ended: $record")
            // A finished transfer leaves the record in "processing" at 100 and deletes the staged
            // file.
            assertEquals("processing" to 100, record.state to record.progress)
            assertFalse(File(record.path).exists())
            assertArrayEquals(bytes, stub.uploads.getValue(id).received)
        }
        assertEquals(1, stub.refreshes)
    }

    @Test fun interruptedUploadRetriesFromTheServerOffsetAndRejectedOneFails() {
        // The stub cuts the transfer after 1000 bytes. The worker must store "failed" with offset
        // 1000 and ask for a retry.
        stub.interruptAt = 1000
        val bytes = stage("interrupted")
        assertEquals(ENQUEUED, run("interrupted").state)
        assertEquals("failed" to 1000L, dao.upload("interrupted")!!.let { it.state to it.offset })
        stub.requests.clear()
        assertEquals(SUCCEEDED, run("interrupted").state)
        // The second run sends a single PATCH, so it resumes from the server's offset instead of
        // starting over.
        assertEquals(listOf("PATCH files/${stub.uploads.getValue("interrupted").id}"), stub.requests.filter { it.startsWith("PATCH") })
        assertArrayEquals(bytes, stub.uploads.getValue("interrupted").received)
        // Status 400 and 403 end the work as FAILED without a retry and mark the record failed.
        for (status in listOf(400, 403)) {
            stub.reject = status
            stage("rejected-$status")
            assertEquals(FAILED, run("rejected-$status").state)
            assertEquals("failed", dao.upload("rejected-$status")!!.state)
        }
    }

    @Test fun readyCancelledAndForeignUploadsSendNoBytes() {
        // When the stub reports the upload ready, the work succeeds at 100 and deletes the file.
        stub.state = "ready"
        stage("ready")
        assertEquals(SUCCEEDED, run("ready").state)
        assertEquals("ready" to 100, dao.upload("ready")!!.let { it.state to it.progress })
        assertFalse(File(context.filesDir, "ready").exists())
        // A cancelled upload removes both the record and the file. Neither case may call any
        // "files" endpoint.
        stub.cancelled = true
        stage("cancelled")
        assertEquals(SUCCEEDED, run("cancelled").state)
        assertNull(dao.upload("cancelled"))
        assertFalse(File(context.filesDir, "cancelled").exists())
        assertTrue(stub.requests.none { it.contains("files") })
        stub.requests.clear()
        // A record for "ben" under ana's session must fail with the record and file left as they
        // were and no request sent.
        stage("foreign", userId = "ben")
        val staged = dao.upload("foreign")
        assertEquals(FAILED, run("foreign").state)
        assertEquals(staged, dao.upload("foreign"))
        assertTrue(File(staged!!.path).exists())
        assertEquals(emptyList<String>(), stub.requests)
    }
}
