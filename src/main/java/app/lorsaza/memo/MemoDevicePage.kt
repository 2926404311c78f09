/*
 * Settings page 0: the room name with its location, the time zone and the language of the display,
 * each edited in place and saved locally and, when connected, on the server.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MemoDeviceSettingsPage(
    roomFocus: FocusRequester, prefs: SharedPreferences, naming: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit, locale: String, client: MemoClient,
    scope: CoroutineScope, currentOrientation: State<String>, zoneLabel: String, zoneFocus: FocusRequester, zonePicker: @Composable (String, String, (String) -> Unit, (String) -> Unit) -> Unit,
    power: MemoDisplayPower, activity: MainActivity, name: MutableState<String>, deviceSaveError: MutableState<String?>, deviceConflict: MutableState<Boolean>,
    deviceEditorGeneration: MutableIntState, manifest: MutableState<MemoSync?>, deviceDraftVersion: MutableIntState, draftRoom: MutableState<String>, location: MutableState<String>,
    draftLocation: MutableState<String>, restoreEditorFocus: MutableState<DeviceEditor>, deviceEditor: MutableState<DeviceEditor>, deviceSaving: MutableState<Boolean>,
    zone: MutableState<String>, city: MutableState<WeatherCity>, manualZone: MutableState<Boolean>, deviceConnection: MutableState<MemoConnection?>, brightness: MutableFloatState,
    volume: MutableFloatState, sound: MutableState<Boolean>, clock: MutableState<Boolean>, clock24: MutableState<Boolean>, voiceEnabled: MutableState<Boolean>,
    quietHours: MutableState<Boolean>, showWeather: MutableState<Boolean>, networkWeather: MutableState<Boolean>, textSizeIndex: MutableIntState, dateFormat: MutableIntState,
    fahrenheit: MutableState<Boolean>, interval: MutableIntState, transition: MutableState<String>, newest: MutableState<Boolean>, standbyClock: MutableState<Boolean>,
    keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>, step: MutableIntState, settingsSavedSignal: MutableIntState, syncRestart: MutableIntState,
    draftZone: MutableState<String>, draftZoneSearch: MutableState<String>, networkZone: MutableState<String>, chooseLanguage: MutableState<Boolean>,
    sleepDisplay: MutableState<Boolean>, dock: MutableState<Boolean>, voiceEngine: MutableState<TextToSpeech?>, settingsPage: MutableIntState,
    powerAction: MutableState<DisplayPowerAction?>,
) {
    TODO("issue 5")
}
