/*
 * Drives MainActivity in a landscape tablet layout against an in-process MemoStubServer, checking
 * room edits, pairing and a server outage through the Compose UI. Before launching the activity,
 * each test writes the server URL, and optionally a connection JSON, to the "memo" preferences.
 * The app reads them at start. Requests are answered asynchronously, so the helpers poll for up to
 * five seconds for text to appear or for Save to vanish. After each test, every launched scenario
 * is closed and the stub is shut down.
 */
package app.lorsaza.memo

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.MemoStubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MemoDisplayConnectionTest {
    @get:Rule val rule = createEmptyComposeRule()
    val stub = MemoStubServer()
    /**
     * The stub starts during field initialisation on any free port (0), so each test instance has
     * its own server URL before launch writes it.
     */
    val url = stub.start(0)
    /**
     * String.matches needs the whole text to match, so a node is found only when its entire text
     * is six digits. For example "042137" matches but "Code 042137" does not.
     */
    val digits = SemanticsMatcher("code") { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{6}")) } }

    val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun stop() { scenarios.forEach { it.close() }; stub.shutdown() }

    /**
     * commit writes synchronously, so the values are stored before the activity reads them.
     * Passing a null connection to putString removes the key, which leaves the app unpaired.
     */
    fun launch(connection: String? = null) = RuntimeEnvironment.getApplication().getSharedPreferences("memo", Context.MODE_PRIVATE).edit().putString("server", url).putString("connection", connection).commit()
        .let { ActivityScenario.launch(MainActivity::class.java).also { scenarios += it } }
    /**
     * The true argument allows substring matches, so a label such as "Study · Floor 3" is found
     * inside longer text.
     */
    fun shown(text: String) = rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty()
    fun see(text: String) = rule.waitUntil(5000) { shown(text) }
    /**
     * The edit counts as saved once no node with text containing "Save" remains on screen.
     */
    fun saved() = rule.waitUntil(5000) { !shown("Save") }
    /**
     * The index picks among several nodes with the same label. With an index past the last match,
     * the call fails.
     */
    fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()
    fun type(field: String, text: String) = rule.onNodeWithText(field).performTextReplacement(text)
    fun rename(room: String, place: String) { click("Edit"); type("Room name", room); type("Location", place); click("Save") }
    fun rezone(search: String) { click("Edit", 1); type("Search time zones", search) }
    fun code(): String {
        rule.waitUntil(5000) { rule.onAllNodes(digits).fetchSemanticsNodes().isNotEmpty() }
        // Takes the first text entry of the first matching node, which is the pairing code
        // currently shown.
        return rule.onAllNodes(digits).fetchSemanticsNodes()[0].config[SemanticsProperties.Text][0].text
    }

    @Test fun connectedRoomEdits() {
        val (account, _) = stub.createAccount()
        val (id, token) = stub.addDisplay(account, "Hall")
        launch("""{"displayId":"$id","token":"$token","owner":"$account"}""")
        click("Settings")
        rename("Loft", "Floor 2"); saved()
        // A search that matches nothing must leave no clickable node whose text contains a slash,
        // so no zone ID such as "Asia/Tokyo" is offered.
        rezone("Qqqq"); rule.onAllNodes(hasClickAction() and hasText("/", true)).assertCountEquals(0)
        rezone("Tokyo"); click("Asia/Tokyo"); click("Save"); saved()
        rename("Study", "Floor 3"); saved()
        // Reading the stub's own device proves that all three saves reached the server, not only
        // the UI.
        val device = stub.devices.getValue(id)
        assertEquals(listOf("Study", "Floor 3", "Asia/Tokyo"), listOf(device.name, device.location, device.timeZone))
        assertTrue(shown("Study · Floor 3") && shown("Asia/Tokyo"))
        // Raising the stub's version makes the app's next save carry a stale version. The stub
        // then answers 409 "This room was changed elsewhere", and after Cancel the stored and
        // shown name must still be Study.
        device.version++
        rename("Garage", "Yard"); see("changed elsewhere"); click("Cancel")
        assertTrue(device.name == "Study" && shown("Study · Floor 3") && !shown("Garage"))
    }

    /**
     * Without a connection, edits and the language choice stay on the device and must survive
     * recreate. The Chinese labels must replace the English ones, so "Edit" is no longer shown.
     */
    @Test fun unpairedEditsAndChineseSurviveRestart() {
        val scenario = launch()
        click("Settings")
        rename("Loft", "Attic"); saved()
        rezone("Paris"); click("Europe/Paris"); click("Save"); saved()
        click("Edit", 2); click("中文"); see("编辑")
        scenario.recreate()
        click("设置"); see("Loft · Attic")
        assertTrue(shown("Europe/Paris") && shown("设备") && !shown("Edit"))
    }

    @Test fun pairing() {
        val scenario = launch()
        click("Settings"); click("Connection"); click("Get a code")
        // expirePairing sets the code's expiry to 0, so the stub answers the app's next status
        // poll with "expired".
        stub.expirePairing(code()); see("expired")
        click("Get a new code")
        val (_, accountToken) = stub.createAccount()
        // Claims the shown code from a fresh account over HTTP, as a phone would. The stub creates
        // a display named Den in Asia/Tokyo, which the app must then show as Online.
        runBlocking { MemoClient(url, accountToken).request("pairings/${code()}/claim", "POST", buildJsonObject { put("name", "Den"); put("timeZone", "Asia/Tokyo") }) }
        see("Online"); assertTrue(shown("Den") && shown("Asia/Tokyo"))
        // After recreate the same details appear again, so the claimed connection was persisted.
        scenario.recreate(); click("Settings"); click("Connection"); see("Den"); assertTrue(shown("Asia/Tokyo"))
        click("Forget this connection"); see("Get a code")
    }

    @Test fun serverDown() {
        // With the stub shut down before launch, the saved URL is unreachable, so asking for a
        // code must fail and no six-digit code may appear.
        stub.shutdown()
        launch()
        click("Settings"); click("Connection"); click("Get a code"); see("Pairing failed")
        rule.onAllNodes(digits).assertCountEquals(0)
    }
}
