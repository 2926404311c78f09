/*
 * The general settings panel (brightness, weather, network, system switches) and the System page:
 * the power actions, the device details and the diagnostics.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MemoGeneralSettingsPage(
    prefs: SharedPreferences, locale: String, client: MemoClient, portrait: Boolean, scope: CoroutineScope, networkPanel: @Composable () -> Unit, syncStatus: String,
    lastSuccessfulSync: String, activity: MainActivity, settingsPage: MutableIntState, brightness: MutableFloatState, name: MutableState<String>, location: MutableState<String>,
    zone: MutableState<String>, manualZone: MutableState<Boolean>, volume: MutableFloatState, sound: MutableState<Boolean>, clock: MutableState<Boolean>,
    clock24: MutableState<Boolean>, voiceEnabled: MutableState<Boolean>, quietHours: MutableState<Boolean>, showWeather: MutableState<Boolean>, networkWeather: MutableState<Boolean>,
    textSizeIndex: MutableIntState, dateFormat: MutableIntState, fahrenheit: MutableState<Boolean>, city: MutableState<WeatherCity>, interval: MutableIntState,
    transition: MutableState<String>, newest: MutableState<Boolean>, standbyClock: MutableState<Boolean>, keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>,
    step: MutableIntState, settingsSavedSignal: MutableIntState, statusTime: ZonedDateTime, deviceConnection: MutableState<MemoConnection?>, weather: MutableState<MemoWeather?>,
    cityQuery: MutableState<String>, cities: MutableState<List<WeatherCity>?>, errorState: MutableState<String?>, busy: MutableState<Boolean>, manifest: MutableState<MemoSync?>,
    settingsTime: String?, active: List<Pair<MemoNote, Occurrence>>, systemInformation: State<MemoSystemInformation?>,
) {
    TODO("issue 7")
}

enum class DisplayPowerAction { FactoryReset, ResetApp }

data class MemoPowerCapabilities(val factoryReset: Boolean)

data class MemoSystemInformation(val model: String, val android: String, val appVersion: String)

internal class MemoDisplayPower(private val activity: MainActivity) {
    fun capabilities(): MemoPowerCapabilities = TODO("issue 7")
    fun perform(action: DisplayPowerAction): Unit = TODO("issue 7")
}

@Composable
internal fun MemoPowerActionLabel(action: DisplayPowerAction, locale: String) {
    TODO("issue 7")
}

@Composable
internal fun MemoDeviceDetails(activity: MainActivity, locale: String, systemInformation: State<MemoSystemInformation?>) {
    TODO("issue 7")
}

@Composable
internal fun MemoDetailsToggleLabel(expanded: MutableState<Boolean>, locale: String) {
    TODO("issue 7")
}

@Composable
internal fun MemoDeviceDiagnostics(activity: MainActivity, locale: String, systemInformation: State<MemoSystemInformation?>, manifest: MutableState<MemoSync?>) {
    TODO("issue 7")
}
