/*
 * Tests the phone layout, where the app is signed in to an account rather than paired, and lists
 * the account's displays from MemoStubServer. Field initialisers start the stub and seed one
 * account with the displays Den and Study. launch then writes the server and the account
 * credentials to the "memo" preferences. The tests rename rooms by typing and by a preset name,
 * and retry after the stub's providers fail before changing a time zone. They also check when
 * "Replace screen" is offered, depending on role, the provider flag and an existing replacement.
 * Helpers poll for up to five seconds.
 */
package app.lorsaza.memo

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.MemoStubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PhoneScreenTest {
    // Effects resume on the main thread, as they do in the app, and not on the thread that answered.
    @OptIn(ExperimentalTestApi::class) @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    val stub = MemoStubServer()
    val server = stub.start()
    /**
     * The pair holds the account ID first and its token second.
     */
    val account = stub.createAccount()
    val den = stub.addDisplay(account.first, "Den").first
    val study = stub.addDisplay(account.first, "Study").first

    @After fun stop() = stub.shutdown()

    fun launch(): ActivityScenario<MainActivity> {
        // Only account credentials are written, with no connection, so the app opens in its
        // account view.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("memo", Context.MODE_PRIVATE).edit().putString("server", server).putString("account", account.first).putString("accountToken", account.second).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun find(text: String, substring: Boolean = false) = compose.waitUntil(5000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    fun gone(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits for the text, then fires the OnClick semantics action directly on the single matching
     * node.
     */
    fun tap(text: String) { find(text); compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }
    fun press(text: String) = compose.onNodeWithText(text).performClick()
    fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)

    @Test fun renamesRoomsByTypingAndByPresetName() {
        launch()
        // Types 70 characters, but the server must end up with 60, so the saved name is cut to 60
        // characters.
        tap("Den"); compose.onNode(hasSetTextAction()).performTextReplacement("a".repeat(70)); press("Save"); gone("Save")
        // Tapping the preset "Office" puts that name into the room's field before Save.
        tap("Study"); tap("Office"); press("Save")
        gone("Save"); find("Office"); find("a".repeat(60))
        assertEquals("a".repeat(60) to "Office", stub.devices[den]!!.name to stub.devices[study]!!.name)
    }

    @Test fun retriesProvidersAndChangesZone() {
        // The stub now answers GET providers with 503 "Providers unavailable", so the room dialog
        // shows that error and a retry button.
        stub.providersFailing = true
        launch()
        tap("Den"); find("Retry connection"); find("Providers unavailable")
        // Typing into the field clears the provider error while the retry button stays.
        type("!"); gone("Providers unavailable")
        stub.providersFailing = false
        press("Retry connection"); gone("Retry connection")
        tap("Screen time zone"); type("Kiritimati"); press("Pacific/Kiritimati")
        // The zone's UTC offset, +14:00 followed by a slash, must appear in the zone label after
        // the choice.
        find("This phone"); find("+14:00 /", true)
        // The choice must reach the stub's record for Den, not only the screen.
        assertEquals("Pacific/Kiritimati", stub.devices[den]!!.timeZone)
    }

    @Test fun replaceScreenFollowsRoleProvidersAndStartedReplacement() {
        // The account has the editor role on Shared. Its dialog must show the time zone but not
        // "Replace screen".
        stub.addDisplay(account.first, "Shared", role = "editor")
        val scenario = launch()
        val client = MemoClient(server, account.second)
        // PhoneScreen is given the test's own client, so client.hasReplacement can be polled
        // below.
        val show = { scenario.onActivity { it.setContent { PhoneScreen(it.getSharedPreferences("memo", Context.MODE_PRIVATE), client) } } }
        show()
        tap("Shared"); find("Screen time zone"); gone("Replace screen"); press("Cancel")
        tap("Den"); tap("Replace screen"); press("Replace")
        // Blocks until the client reports a replacement started for Den.
        compose.waitUntil(5000) { client.hasReplacement(account.first, den) }
        // With the provider flag off, Study no longer offers replacement after recreate, while
        // Den, whose replacement has already started, still does.
        stub.screenReplacement = false
        scenario.recreate(); show()
        tap("Study"); find("Screen time zone"); gone("Replace screen"); press("Cancel")
        tap("Den"); find("Replace screen")
    }
}
