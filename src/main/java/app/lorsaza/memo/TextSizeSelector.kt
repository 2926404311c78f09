/*
 * Shows a radio-style list of four memo text sizes and saves the one the user taps. The caller
 * owns every settings state. This composable reads only textSizeIndex, which it uses to mark the
 * selected row. A tap writes the new index, passes every state holder to displayAppSaveSettings,
 * and then increments dockSignal. The other states are not changed here; they are only forwarded
 * so the save call receives the whole settings set.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Parameters from name through boot, plus step, are never read here. They exist only to be handed
 * to displayAppSaveSettings on a tap.
 */
@Composable
fun TextSizeSelector(
    locale: String,
    prefs: SharedPreferences,
    client: MemoClient,
    textSizeIndex: MutableIntState,
    name: MutableState<String>,
    location: MutableState<String>,
    zone: MutableState<String>,
    manualZone: MutableState<Boolean>,
    brightness: MutableFloatState,
    volume: MutableFloatState,
    sound: MutableState<Boolean>,
    clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    quietHours: MutableState<Boolean>,
    showWeather: MutableState<Boolean>,
    networkWeather: MutableState<Boolean>,
    dateFormat: MutableIntState,
    fahrenheit: MutableState<Boolean>,
    city: MutableState<WeatherCity?>,
    interval: MutableIntState,
    transition: MutableState<String>,
    newest: MutableState<Boolean>,
    standbyClock: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>,
    boot: MutableState<Boolean>,
    step: MutableIntState,
    settingsSavedSignal: MutableIntState,
    dockSignal: MutableIntState,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The heading comes from displayAppLabel, which gets the locale plus an English and a
        // Chinese form of the label.
        Text(displayAppLabel(locale, "Memo text size", "Memo 字号"), fontWeight = FontWeight.SemiBold)
        // A row's position in memoTextSizes is the value stored in textSizeIndex. For example, tapping
        // "Room view" stores 2. Reordering or inserting titles changes what every stored index
        // means.
        memoTextSizes.forEachIndexed { index, title ->
            val selected = textSizeIndex.intValue == index
            // The click lambda is rebuilt only when index, prefs, locale or client change. Because
            // it captures the state holders rather than their values, it still saves whatever the
            // settings hold at the moment of the tap.
            val onClick = remember(index, prefs, locale, client) {
                {
                    // The index is set before saving, so the save call sees the newly chosen size
                    // rather than the previous one.
                    textSizeIndex.intValue = index
                    // The settingsSavedSignal parameter goes in as savedSignal, and the current
                    // index is passed along with all the other settings.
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
                    // The signal is a counter, so each tap gives it a new value that observers can
                    // react to. This holds even when the same size is tapped again. It is bumped
                    // only after the save call returns.
                    dockSignal.intValue = dockSignal.intValue + 1
                }
            }
            // The whole row is the touch target, at least 48dp high. It exposes radio-button
            // semantics with its selected state, so accessibility services announce it as one
            // choice in a group.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = onClick,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weight 1 lets the title take all the width left over, which pushes the check
                // icon to the far end of the row.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = if (selected) brandBlue else ink,
                )
                if (selected) {
                    // The icon has a null contentDescription because the selected state is already
                    // announced through the row's selectable semantics.
                    Icon(
                        painter = painterResource(R.drawable.memo_tablet_check),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = brandBlue,
                    )
                }
            }
        }
    }
}
