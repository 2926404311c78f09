/*
 * Checks that MemoClaim decodes server room JSON, reading its id from the empty-named key and
 * matching a directly built claim.
 */
package app.lorsaza.memo

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class MemoClaimTest {
    @Test fun decodesServerJson() {
        val claim = Json.decodeFromString(MemoClaim.serializer(), """{"": "d1", "name": "Kitchen", "timeZone": "Europe/Paris"}""")
        assertEquals(MemoClaim("d1", "Kitchen", "Europe/Paris"), claim)
    }
}
