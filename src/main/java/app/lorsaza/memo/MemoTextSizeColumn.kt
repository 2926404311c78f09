/*
 * Shows a "Memo text size" heading above a set of text size choices, and saves every setting as
 * soon as a choice is made. The class keeps references to shared Compose state holders rather than
 * copies of their values. Content shows the current index, and the change callback writes the new
 * index into that same holder. It then passes every holder, including settingsSavedSignal as the
 * savedSignal argument, to displayAppSaveSettings in one call.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All parameters are state objects held by reference, so writes made here reach the caller's
 * holders, and reads inside the callback see their values at call time.
 */
internal class MemoTextSizeColumn(
    private val prefs: SharedPreferences,
    private val locale: String,
    private val client: MemoClient,
    private val textSizeIndex: MutableIntState,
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
    private val dateFormat: MutableIntState,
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
) {
    /**
     * Being an extension on ColumnScope, this can only be called inside a Column's content. The
     * inner Column adds 6 dp of vertical padding and 6 dp between the heading and the choices.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The English and Chinese labels are both passed with the locale, and displayAppLabel
            // picks the text shown.
            Text(
                text = displayAppLabel(locale, "Memo text size", "Memo 字号"),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.sp,
            )
            // Remembered against prefs, locale and client only. The state holders are read when
            // the lambda runs, so one callback keeps saving current values across recompositions.
            // The index is assigned before the save, so the textSizeIndex argument already holds it:
            // choosing index 2 sets textSizeIndex to 2, and displayAppSaveSettings then receives
            // that holder containing 2.
            val onChange: (Int) -> Unit = remember(prefs, locale, client) {
                { index ->
                    textSizeIndex.intValue = index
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
                }
            }
            // Reading intValue here ties this composable to the index, so a change made through
            // onChange recomposes it with the new selection.
            DisplayTextSizeChoices(textSizeIndex.intValue, onChange)
        }
    }
}
