/*
 * Emits one dropdown entry per date format label. Tapping an entry stores that entry's position as
 * the date format, saves every setting through DisplayAppSaveSettings, and then clears
 * showFormats. The position in formats is what gets stored, not the string, so the list order
 * fixes which integer each format maps to. Every other holder is passed through unchanged, so the
 * save receives the full settings set.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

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
                    DisplayAppSaveSettings(
                        prefs = prefs,
                        locale = locale,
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
                        textSize = textSizeIndex,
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
                        saved = settingsSavedSignal,
                    )
                    // This runs only after DisplayAppSaveSettings returns; if that call throws,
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
