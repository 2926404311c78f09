/*
 * Checks the settings screen of MainActivity in a landscape tablet layout. Each tab must become
 * selected and show its own content, and the display, clock, sound and date-format choices must
 * survive activity recreation. A second test renders TextSizeSelector on its own with hand-made
 * state holders. It checks that a tap writes the choice both to the "memo" preferences and into
 * the passed states.
 */
package app.lorsaza.memo

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MemoDisplaySettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A tab is the selectable node with that label, which keeps it apart from the same words
     * appearing in the page content.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    @Test fun settingsTabsAndChoicesSurviveRestart() {
        rule.onNodeWithText("Settings").performClick()
        // Each tab label maps to a text that its page shows. Clicking a tab must select it and
        // make that text exist.
        mapOf("Device" to "Time zone", "Connection" to "Pair this display", "Display" to "Memo text size", "Clock and sound" to "24-hour clock", "Weather" to "Show weather", "Network" to "Last sync: Never", "System" to "Reset app")
            .forEach { (label, content) -> tab(label).performClick(); tab(label).assertIsSelected(); rule.onNodeWithText(content).assertExists() }
        tab("Display").performClick()
        rule.onNodeWithText("Across the room").performClick()
        tab("Clock and sound").performClick()
        rule.onNodeWithText("24-hour clock").performClick()
        rule.onNodeWithText("Sound").performClick()
        // Substring match, because the Date format row carries the current format after its label.
        rule.onNodeWithText("Date format", substring = true).performClick()
        // memoDate with format index 2 and "en" builds the expected label. The same call after
        // recreate must still find it, so the chosen format was stored.
        rule.onNodeWithText(memoDate(ZonedDateTime.now(), 2, "en")).performClick()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(memoDate(ZonedDateTime.now(), 2, "en")).assertExists()
        // Any text shaped like "13:45" after recreate shows that the 24-hour setting was kept.
        rule.onNode(SemanticsMatcher("a 24-hour time") { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d\\d:\\d\\d")) } == true }).assertExists()
        rule.onNodeWithText("Settings").performClick()
        tab("Display").performClick()
        rule.onNode(hasText("Across the room") and isSelectable()).assertIsSelected()
        tab("Clock and sound").performClick()
        // Sound was clicked once before recreate, so its toggle must now read off.
        rule.onNode(hasText("Sound") and isToggleable()).assertIsOff()
        rule.onNodeWithText("Back to display", substring = true).performClick()
        rule.onNodeWithText("Settings").assertExists()
    }

    @Test fun textSizeSelectorSavesEveryTap() {
        val prefs = rule.activity.getSharedPreferences("memo", Context.MODE_PRIVATE)
        // These holders stand in for the activity's state. Afterwards, saved and dock are read to
        // check what the tap wrote.
        val size = mutableIntStateOf(0); val saved = mutableIntStateOf(0); val dock = mutableIntStateOf(0)
        fun flag() = mutableStateOf(false)
        rule.runOnUiThread { rule.activity.setContent {
            // Arguments are positional. The assertion depends only on prefs, size, the "Kitchen"
            // name state, saved and dock.
            TextSizeSelector("en", prefs, MemoClient(""), size, mutableStateOf("Kitchen"), mutableStateOf(""), mutableStateOf("UTC"), flag(), mutableFloatStateOf(1f), mutableFloatStateOf(1f),
                flag(), flag(), flag(), flag(), flag(), flag(), flag(), mutableIntStateOf(0), flag(), mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(""), flag(), flag(), flag(), flag(),
                mutableIntStateOf(0), saved, dock)
        } }
        rule.onNodeWithText("Room view").performClick()
        // A second tap on the option that is already chosen must still leave everything
        // consistent.
        rule.onNodeWithText("Room view").performClick()
        // "Room view" is option index 2. It must reach the textSizeIndex preference, saved and
        // dock, and the room name from the passed state must be stored under "name".
        assertEquals(listOf(2, 2, 2, "Kitchen"), listOf(prefs.getInt("textSizeIndex", 0), saved.intValue, dock.intValue, prefs.getString("name", null)))
    }
}
