/*
 * Emits one dropdown entry per date format label. Tapping an entry stores that entry's position as
 * the date format, saves every setting through displayAppSaveSettings, and then clears
 * showFormats. The position in formats is what gets stored, not the string, so the list order
 * fixes which integer each format maps to. Every other holder is passed through unchanged, so the
 * save receives the full settings set.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Takes the same state holders as the text size section, plus the format labels and the
 * showFormats flag.
 */
private class MemoFormatMenu(
    private val formats: List<String>,
    private val prefs: SharedPreferences,
    private val locale: String,
    private val client: MemoClient,
    private val dateFormat: MutableIntState,
    private val name: MutableState<String>,
    private val location: MutableState<String>,
    private val zone: MutableState<String>,
    private val manualZone: MutableState<Boolean>,
    private val brightness: MutableFloatState,
    private val volume: MutableFloatState,
    private val sound: MutableState<Boolean>,
    private val clock: MutableState<Boolean>,
    private val clock24: MutableState<Boolean>,
    private val voiceEnabled: MutableState<Boolean>,
    private val quietHours: MutableState<Boolean>,
    private val showWeather: MutableState<Boolean>,
    private val networkWeather: MutableState<Boolean>,
    private val textSizeIndex: MutableIntState,
    private val fahrenheit: MutableState<Boolean>,
    private val city: MutableState<WeatherCity>,
    private val interval: MutableIntState,
    private val transition: MutableState<String>,
    private val newest: MutableState<Boolean>,
    private val standbyClock: MutableState<Boolean>,
    private val keepAwake: MutableState<Boolean>,
    private val boot: MutableState<Boolean>,
    private val step: MutableIntState,
    private val settingsSavedSignal: MutableIntState,
    private val showFormats: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // An empty formats list emits no entries. Each entry gets its own remembered callback
        // keyed by its index, so the third entry always writes 2 to dateFormat.
        formats.forEachIndexed { index, format ->
            val onClick: () -> Unit = remember(index, prefs, locale, client) {
                {
                    // Assigned before the save, so the dateFormat argument below already carries
                    // the chosen index.
                    dateFormat.intValue = index
                    displayAppSaveSettings(
                        prefs = prefs,
                        localeTag = locale,
                        name = name,
                        location = location,
                        zone = zone,
                        manualZone = manualZone,
                        brightness = brightness,
                        volume = volume,
                        sound = sound,
                        clock = clock,
                        clock24 = clock24,
                        voiceEnabled = voiceEnabled,
                        quietHours = quietHours,
                        showWeather = showWeather,
                        networkWeather = networkWeather,
                        textSizeIndex = textSizeIndex,
                        dateFormat = dateFormat,
                        fahrenheit = fahrenheit,
                        city = city,
                        client = client,
                        interval = interval,
                        transition = transition,
                        newest = newest,
                        standbyClock = standbyClock,
                        keepAwake = keepAwake,
                        boot = boot,
                        step = step,
                        savedSignal = settingsSavedSignal,
                    )
                    // This runs only after displayAppSaveSettings returns; if that call throws,
                    // showFormats stays true.
                    showFormats.value = false
                }
            }
            // The label shown is the format string itself, exactly as given in formats.
            DropdownMenuItem(
                text = { Text(format) },
                onClick = onClick,
            )
        }
    }
}

/** The date patterns of the clock page; the stored date format is an index into this list. */
val memoDateFormats = listOf("EEEE d MMMM", "d MMM yyyy", "yyyy-MM-dd", "MM/dd/yyyy")

fun memoDate(time: ZonedDateTime, dateFormat: Int, locale: String): String = time.format(DateTimeFormatter.ofPattern(memoDateFormats[dateFormat], Locale.forLanguageTag(locale)))

@Composable
internal fun MemoClockSettingsPage(
    locale: String, interval: MutableIntState, prefs: SharedPreferences, client: MemoClient, name: MutableState<String>, location: MutableState<String>,
    zone: MutableState<String>, manualZone: MutableState<Boolean>, brightness: MutableFloatState, volume: MutableFloatState, sound: MutableState<Boolean>,
    clock: MutableState<Boolean>, clock24: MutableState<Boolean>, voiceEnabled: MutableState<Boolean>, quietHours: MutableState<Boolean>, showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>, textSizeIndex: MutableIntState, dateFormat: MutableIntState, fahrenheit: MutableState<Boolean>, city: MutableState<WeatherCity>,
    transition: MutableState<String>, newest: MutableState<Boolean>, standbyClock: MutableState<Boolean>, keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>,
    step: MutableIntState, settingsSavedSignal: MutableIntState,
) {
    val save = { displayAppSaveSettings(prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal) }
    MemoSwitch(displayAppLabel(locale, "Show clock", "显示时钟"), clock, save)
    MemoSwitch(displayAppLabel(locale, "24-hour clock", "24 小时制"), clock24, save)
    MemoSwitch(displayAppLabel(locale, "Standby clock", "待机时钟"), standbyClock, save)
    val showFormats = remember { mutableStateOf(false) }
    val now = ZonedDateTime.now()
    val formats = memoDateFormats.indices.map { memoDate(now, it, locale) }
    Box {
        OutlinedButton({ showFormats.value = true }) { Text(displayAppLabel(locale, "Date format: ", "日期格式：") + formats[dateFormat.intValue]) }
        DropdownMenu(showFormats.value, { showFormats.value = false }) {
            with(MemoFormatMenu(formats, prefs, locale, client, dateFormat, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, fahrenheit, city, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal, showFormats)) { Content() }
        }
    }
}
