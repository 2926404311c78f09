/*
 * Runs MemoClient against MemoStubServer to check which memo photo grants the client holds after
 * listing, deleting and archiving memos and after listing devices. It also checks that device
 * edits carrying a stale version are refused.
 */
package app.lorsaza.memo

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.MemoStubServer

class MemoClientTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own stub server, account,
     * client and "Kitchen" display.
     */
    private val stub = MemoStubServer()
    private val url = stub.start()
    private val account = stub.createAccount()
    private val client = MemoClient(url, account.second)
    private val display = stub.addDisplay(account.first, "Kitchen").first
    private val variants = listOf(256, 512)

    /**
     * Maps each memo id to whether the client's photo access currently allows it.
     */
    private fun granted(vararg ids: String) = ids.map { client.photoAccess.allows(it, "") }

    @After fun stop() = stub.shutdown()

    @Test fun memoListGrantsAcceptedHashesOnlyForTheAskingIdentity() = runBlocking {
        val id = stub.addMemo(display, "Milk", "", variants)
        // UNDISPATCHED runs the request up to its first suspension under the old token, then the
        // token changes. The answer to that stale request must grant nothing.
        val stale = async(start = CoroutineStart.UNDISPATCHED) { client.request("memos") }
        client.token = "other"
        stale.await()
        assertEquals(listOf(false), granted(id))
        assertEquals(null, client.photoManifests[""])
        client.token = account.second
        client.request("memos")
        assertEquals(listOf(true), granted(id))
        assertEquals(variants, client.photoManifests[""])
        // Changing the stored image hash makes the next listing withdraw the grant.
        stub.memos.getValue(id).imageHash = "f00d"
        client.request("memos")
        assertEquals(listOf(false), granted(id))
        assertEquals(null, client.photoManifests[""])
    }

    @Test fun deletingAndArchivingEndTheirGrantsAndDiscardUnheldHashes() = runBlocking {
        val (deleted, archived, elsewhere) = List(3) { stub.addMemo(display, "Note", "", variants) }
        val group = List(2) { stub.addMemo(display, "Trip", "", variants, "trip") }
        val ids = (listOf(deleted, archived, elsewhere) + group).toTypedArray()
        client.request("memos")
        assertEquals(List(5) { true }, granted(*ids))
        client.request("memos/$deleted", "DELETE")
        client.request("memos/$archived/archive", "POST")
        MemoClient(url, account.second).request("memos/$elsewhere/archive", "POST")
        assertEquals(listOf(false, false, true, true, true), granted(*ids))
        client.request("memos")
        assertEquals(listOf(false, false, false, true, true), granted(*ids))
        assertEquals(variants, client.photoManifests[""])
        // Archiving the group ends both group grants at once, without a new listing.
        client.request("memo-groups/trip/archive", "POST")
        assertEquals(List(5) { false }, granted(*ids))
        assertEquals(null, client.photoManifests[""])
    }

    @Test fun deviceListKeepsListedDisplaysAndStaleEditsConflict() = runBlocking {
        val other = stub.addDisplay(account.first, "Hall").first
        val ids = arrayOf(stub.addMemo(display, "Milk", "", variants), stub.addMemo(other, "Keys", "", variants))
        client.request("memos")
        // Once the display leaves the stub, listing devices drops the grants for memos on unlisted
        // displays.
        stub.devices -= other
        client.request("devices")
        assertEquals(listOf(true, false), granted(*ids))
        fun rename(version: Int) = runBlocking { client.request("devices/$display", "PATCH", JsonObject(mapOf("name" to JsonPrimitive("Den"), "version" to JsonPrimitive(version)))) }
        // Version 0 is stale and gets a 409. Version 1 succeeds, and the answer carries version 2.
        val conflict = runCatching { rename(0) }.exceptionOrNull() as MemoRequestException
        assertEquals(409 to "This room was changed elsewhere", conflict.status to conflict.message)
        assertEquals(JsonPrimitive(2), rename(1).jsonObject["version"])
    }
}
