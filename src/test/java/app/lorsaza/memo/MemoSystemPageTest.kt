/*
 * Tests the weather, network, display and system settings pages of MainActivity while it is paired
 * with a stub display that holds one memo. launch seeds an account, the display "Kitchen" and the
 * memo "Milk", then saves the server URL and connection. It then waits for the memo to appear and
 * opens Settings. One test checks that weather, city and slider choices survive recreation and
 * that the last sync date is shown. The other covers diagnostics, app reset, and factory reset
 * through Robolectric's device-policy shadow.
 */
package app.lorsaza.memo

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import java.time.LocalDate
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MemoStubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MemoSystemPageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = MemoStubServer()
    private val context = getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("memo", Context.MODE_PRIVATE)

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun stop() { scenarios.forEach { it.close() }; stub.shutdown() }

    fun see(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onLast picks the last node with that text, such as the confirming button when "Reset app"
     * shows twice.
     */
    fun click(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    /**
     * Clears the single text field before typing, so the second search does not append to the
     * first.
     */
    fun search(query: String) = rule.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(query); click("Search") }

    fun launch(): ActivityScenario<MainActivity> {
        val (account) = stub.createAccount()
        val (display, token) = stub.addDisplay(account, "Kitchen")
        stub.addMemo(display, "Milk")
        // The server starts only after the account, display and memo are seeded. Each test calls
        // launch once.
        prefs.edit().putString("server", stub.start()).putString("connection", """{"displayId":"$display","token":"$token","owner":"$account"}""").commit()
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it; see("Milk"); click("Settings") }
    }

    @Test fun settingsSurviveRestartAndNetworkShowsLastSync() {
        val scenario = launch()
        click("Weather"); click("Show weather"); click("Fahrenheit")
        search("zzz"); see("No city found")
        search("par"); see("Paris, FR"); click("Paris, FR")
        // Today's date after "Last sync:" shows that the memo fetch at launch was recorded.
        click("Network"); see("Last sync: " + LocalDate.now())
        // Sets the Display page's slider to 0.3 through its semantics action. After recreate it
        // must report 0.3 within 0..1.
        click("Display"); rule.onNode(SemanticsMatcher.keyIsDefined(SetProgress)).performSemanticsAction(SetProgress) { it(0.3f) }
        scenario.recreate(); click("Settings"); click("Display")
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.3f, 0f..1f))).assertExists()
        // Show weather was clicked once, so it must now read off, while Fahrenheit must stay on.
        click("Weather"); rule.onNodeWithText("Show weather").assertIsOff(); rule.onNodeWithText("Fahrenheit").assertIsOn()
        rule.onNodeWithText("City: Paris").assertExists()
    }

    @Test fun systemDiagnosticsAndPowerActions() {
        launch(); click("System")
        click("Show diagnostics"); see("Memos: 1")
        click("Hide diagnostics"); rule.onNodeWithText("Memos: 1").assertDoesNotExist()
        // The second "Reset app" click confirms the reset. Afterwards the connection preference
        // must be gone.
        click("Keep screen awake"); click("Reset app"); click("Reset app")
        see("Settings")
        assertNull(prefs.getString("connection", null))
        val policy = context.getSystemService(DevicePolicyManager::class.java)
        // Declaring MainActivity's component as device owner in the shadow lets the factory reset
        // run. wipeCalledTimes counts the wipe calls.
        shadowOf(policy).setDeviceOwner(ComponentName(context, MainActivity::class.java))
        // Keep screen awake was turned on before the app reset, so it must still be on after the
        // reset.
        click("Settings"); click("System"); rule.onNodeWithText("Keep screen awake").assertIsOn()
        click("Factory reset"); click("Factory reset")
        assertEquals(1, shadowOf(policy).wipeCalledTimes)
    }
}
