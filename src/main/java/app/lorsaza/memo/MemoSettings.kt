/*
 * The shared pieces of the tablet settings screen: labels, the one save of every setting, the frame
 * (colours, panel, back button, brand, sidebar), the text size choices, the sound page, and the
 * small types that the display's holders carry.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.media.SoundPool
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable

/**
 * The palette shared by both screens: paper for backgrounds, ink and secondary ink for text, and
 * brand blue for accents and selection.
 */
val paper = Color(0xFFFBF8F1)
val ink = Color(0xFF1D2430)
val secondaryInk = Color(0xFF5B6472)
val brandBlue = Color(0xFF2459C6)

/**
 * Any tag starting with "zh", such as "zh-Hans-CN", gets the Chinese text; every other tag gets
 * the English.
 */
fun displayAppLabel(locale: String, english: String, chinese: String) = if (locale.startsWith("zh")) chinese else english

/** Writes every setting and the locale tag in one edit, then counts the save in savedSignal. */
fun displayAppSaveSettings(
    prefs: SharedPreferences, localeTag: String, name: State<String>, location: State<String>, zone: State<String>, manualZone: State<Boolean>,
    brightness: State<Float>, volume: State<Float>, sound: State<Boolean>, clock: State<Boolean>, clock24: State<Boolean>, voiceEnabled: State<Boolean>,
    quietHours: State<Boolean>, showWeather: State<Boolean>, networkWeather: State<Boolean>, textSizeIndex: State<Int>, dateFormat: State<Int>,
    fahrenheit: State<Boolean>, city: State<WeatherCity?>, client: MemoClient, interval: State<Int>, transition: State<String>, newest: State<Boolean>,
    standbyClock: State<Boolean>, keepAwake: State<Boolean>, boot: State<Boolean>, step: State<Int>, savedSignal: MutableIntState,
) {
    // All keys go through one editor, so a single apply commits them together.
    val editor = prefs.edit()
    // The map holds mixed value types, and the when below picks the put method from each value's
    // runtime type. A setting's stored type therefore follows its Kotlin type here, and reading it
    // back with a different getter, such as getInt on a Float, throws ClassCastException. A null
    // city falls to the string branch, and putting a null string removes the key.
    mapOf(
        "locale" to localeTag, "name" to name.value, "location" to location.value, "zone" to zone.value, "manualZone" to manualZone.value,
        "brightness" to brightness.value, "volume" to volume.value, "sound" to sound.value, "clock" to clock.value, "clock24" to clock24.value,
        "voiceEnabled" to voiceEnabled.value, "quietHours" to quietHours.value, "showWeather" to showWeather.value, "networkWeather" to networkWeather.value,
        "textSizeIndex" to textSizeIndex.value, "dateFormat" to dateFormat.value, "fahrenheit" to fahrenheit.value,
        "city" to city.value?.let { client.json.encodeToString(WeatherCity.serializer(), it) }, "interval" to interval.value, "transition" to transition.value,
        "newest" to newest.value, "standbyClock" to standbyClock.value, "keepAwake" to keepAwake.value, "boot" to boot.value, "step" to step.value,
    ).forEach { (key, value) ->
        when (value) { is Boolean -> editor.putBoolean(key, value); is Int -> editor.putInt(key, value); is Float -> editor.putFloat(key, value); else -> editor.putString(key, value as String?) }
    }
    // apply writes to disk in the background, but the new values are visible to readers of this
    // preferences object straight away.
    editor.apply()
    // Bumped after the edit, so readers keyed on it, such as the locale in MainActivity, see the
    // new values.
    savedSignal.intValue++
}

/**
 * Saves everything, closes any device editor and hides the overlay by setting the page to -1.
 */
internal fun closeDisplaySettings(
    deviceEditor: MutableState<DeviceEditor>, settingsPage: MutableIntState, prefs: SharedPreferences, locale: String, name: State<String>, location: State<String>,
    zone: State<String>, manualZone: State<Boolean>, brightness: State<Float>, volume: State<Float>, sound: State<Boolean>, clock: State<Boolean>, clock24: State<Boolean>,
    voiceEnabled: State<Boolean>, quietHours: State<Boolean>, showWeather: State<Boolean>, networkWeather: State<Boolean>, textSizeIndex: State<Int>, dateFormat: State<Int>,
    fahrenheit: State<Boolean>, city: State<WeatherCity?>, client: MemoClient, interval: State<Int>, transition: State<String>, newest: State<Boolean>,
    standbyClock: State<Boolean>, keepAwake: State<Boolean>, boot: State<Boolean>, step: State<Int>, settingsSavedSignal: MutableIntState,
) {
    displayAppSaveSettings(prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal)
    deviceEditor.value = DeviceEditor.None
    settingsPage.intValue = -1
}

/**
 * Uses the same 24dp corners as the panel, so the shadow follows the panel's outline.
 */
fun memoIslandShadow(elevation: Dp): Modifier = Modifier.shadow(elevation, RoundedCornerShape(24.dp))

@Composable
internal fun MemoTabletBack(label: String, modifier: Modifier, onClick: () -> Unit) = TextButton(onClick, modifier) { Text("‹ $label", color = brandBlue, fontSize = 18.sp) }

@Composable
internal fun MemoTabletBrand(modifier: Modifier) = Text("memo", modifier, brandBlue, 26.sp, fontWeight = FontWeight.Bold)

/**
 * compact cuts the inner padding from 20dp to 12dp.
 */
@Composable
internal fun MemoTabletPanel(compact: Boolean, content: @Composable ColumnScope.() -> Unit) =
    Surface(Modifier.fillMaxWidth().then(memoIslandShadow(6.dp)), RoundedCornerShape(24.dp), paper) { Column(Modifier.padding(if (compact) 12.dp else 20.dp), Arrangement.spacedBy(8.dp), content = content) }

/**
 * Each entry of tabOrder is a page number and also the index into icons and tabs, so both lists
 * need an entry for every page number used. In portrait only icons are drawn, and the label
 * becomes the icon's content description.
 */
@Composable
internal fun MemoSettingsSidebar(
    scroll: ScrollState, clearance: Dp, textSize: Float, tabOrder: List<Int>, portrait: Boolean, locale: String, settingsPage: MutableIntState,
    deviceEditor: MutableState<DeviceEditor>, restoreEditorFocus: MutableState<DeviceEditor>, icons: List<Int>, tabs: List<String>,
) = Column(Modifier.verticalScroll(scroll).padding(clearance), Arrangement.spacedBy(4.dp)) {
    tabOrder.forEach { page ->
        val current = settingsPage.intValue == page
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(if (current) brandBlue.copy(alpha = 0.14f) else Color.Transparent)
                .selectable(current, role = Role.Tab) { settingsPage.intValue = page; deviceEditor.value = DeviceEditor.None }.padding(12.dp),
            Arrangement.spacedBy(10.dp), Alignment.CenterVertically,
        ) {
            // Color.Unspecified keeps the drawable's own colours instead of tinting it.
            Icon(painterResource(icons[page]), if (portrait) tabs[page] else null, Modifier.size(24.dp), Color.Unspecified)
            if (!portrait) Text(tabs[page], color = if (current) brandBlue else ink, fontSize = textSize.sp, fontWeight = if (current) FontWeight.SemiBold else null)
        }
    }
}

/**
 * None means no editor is open. The language row also passes it, since that row has no editor of
 * its own.
 */
enum class DeviceEditor { None, Room, Zone }

/** The memo text sizes; a size's position here is the textSizeIndex that is stored. */
val memoTextSizes = listOf("Up close", "Large up close", "Room view", "Across the room")

/**
 * The whole row, at least 48dp tall, is the touch target. The radio button has no click handler of
 * its own, so a tap is handled once.
 */
@Composable
internal fun DisplayTextSizeChoices(selected: Int, onChange: (Int) -> Unit) =
    memoTextSizes.forEachIndexed { index, title ->
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).selectable(index == selected, role = Role.RadioButton) { onChange(index) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(index == selected, null)
            Text(title, color = if (index == selected) brandBlue else ink)
        }
    }

/** A labelled switch; each change is saved at once. */
@Composable
internal fun MemoSwitch(label: String, state: MutableState<Boolean>, save: () -> Unit) =
    Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(state.value, role = Role.Switch) { state.value = it; save() }, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), ink)
        // The Switch has no handler; the row's toggleable carries the click and the switch role.
        Switch(state.value, null)
    }

/**
 * Each switch saves immediately. The slider and the test buttons use the sound pool and speech
 * engine created in MainActivity.
 */
@Composable
internal fun MemoSoundSettingsPage(
    prefs: SharedPreferences, locale: String, client: MemoClient, statusTime: ZonedDateTime, voiceEnabled: MutableState<Boolean>, voiceEngine: MutableState<TextToSpeech?>,
    name: MutableState<String>, location: MutableState<String>, zone: MutableState<String>, manualZone: MutableState<Boolean>, brightness: MutableFloatState,
    volume: MutableFloatState, sound: MutableState<Boolean>, clock: MutableState<Boolean>, clock24: MutableState<Boolean>, quietHours: MutableState<Boolean>,
    showWeather: MutableState<Boolean>, networkWeather: MutableState<Boolean>, textSizeIndex: MutableIntState, dateFormat: MutableIntState, fahrenheit: MutableState<Boolean>,
    city: MutableState<WeatherCity>, interval: MutableIntState, transition: MutableState<String>, newest: MutableState<Boolean>, standbyClock: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>, step: MutableIntState, settingsSavedSignal: MutableIntState, voiceReady: MutableState<Boolean>,
    sleepDisplay: MutableState<Boolean>, sounds: SoundPool, chimeReady: MutableState<Boolean>, sample: Int,
) {
    val save = { displayAppSaveSettings(prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal) }
    MemoSwitch(displayAppLabel(locale, "Sound", "声音"), sound, save)
    MemoSwitch(displayAppLabel(locale, "Speak the time", "语音报时"), voiceEnabled, save)
    MemoSwitch(displayAppLabel(locale, "Quiet hours", "免打扰时段"), quietHours, save)
    Text(displayAppLabel(locale, "Volume", "音量"), color = ink)
    // The volume follows the drag live, but it is saved only once, when the gesture ends.
    Slider(volume.floatValue, { volume.floatValue = it }, onValueChangeFinished = save)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Plays at the chosen volume on both channels, with priority 1, no loop and normal rate.
        // Nothing happens until the sample has loaded.
        TextButton({ if (chimeReady.value) sounds.play(sample, volume.floatValue, volume.floatValue, 1, 0, 1f) }) { Text(displayAppLabel(locale, "Play chime", "播放提示音")) }
        TextButton({
            // QUEUE_FLUSH drops anything still being spoken. Unlike the clock text, this pattern
            // is given no locale, so the default locale formats it.
            if (voiceReady.value) voiceEngine.value?.speak(statusTime.format(DateTimeFormatter.ofPattern(if (clock24.value) "HH:mm" else "h:mm a")), TextToSpeech.QUEUE_FLUSH, null, "time")
        }) { Text(displayAppLabel(locale, "Test voice", "测试语音")) }
    }
}

/**
 * Saved as JSON under "city"; country is empty when the JSON lacks it.
 */
@Serializable
data class WeatherCity(val name: String, val country: String = "")

/**
 * MainActivity stores this as JSON under "connection", and its token becomes the client's bearer
 * token.
 */
@Serializable
data class MemoConnection(val displayId: String, val token: String, val owner: String)

/**
 * expiresAt is kept as the server's text and is not parsed here.
 */
@Serializable
data class MemoPairing(val code: String, val expiresAt: String)

/**
 * claim and token may be absent. The pairing loop builds a connection only when the status is
 * "claimed" and a claim is present.
 */
@Serializable
data class SetupClaimStatus(val status: String, val claim: MemoClaim? = null, val token: String? = null)

/**
 * Not serializable: the memo list lives only in memory and is fetched again on each sync.
 */
data class MemoSync(val memos: List<MemoNote>, val syncedAt: ZonedDateTime)

data class Occurrence(val shownAt: ZonedDateTime)

class DisplayConnectivity
class DisplayCache
class MemoDisplayReceipts
class MemoSyncHealth
class MemoPhysicalPreparation
class MemoReplacementPendingAck
class DisplayRecovery
class DisplaySyncAttempt
class PendingDisplayReceipt
class DisplayLink
class MemoWeather
