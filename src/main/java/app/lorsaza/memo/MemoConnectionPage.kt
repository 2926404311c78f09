/*
 * Settings page 1: pairing an unpaired display with a code that the phone claims, and the details
 * of a paired display's connection.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MemoTabletConnectionSteps(expired: Boolean, message: String?, steps: @Composable () -> Unit, waiting: Boolean, panel: @Composable () -> Unit) {
    TODO("issue 6")
}

@Composable
internal fun MemoPairingSteps(
    expiredPairing: Boolean, pairing: MutableState<MemoPairing?>, pendingOwner: MutableState<SetupClaimStatus?>, pairingLink: State<DisplayLink?>, connectivity: DisplayConnectivity,
    scope: CoroutineScope, locale: String, client: MemoClient, replacementAckPreferences: SharedPreferences, confirmableKeys: MutableState<Set<String>>,
    retainedUntil: MutableState<Map<String, Long>>, prefs: SharedPreferences, cache: DisplayCache, receiptStore: MemoDisplayReceipts, syncHealth: MutableState<MemoSyncHealth>,
    activity: MainActivity, currentOrientation: State<String>, busy: MutableState<Boolean>, verifier: MutableState<String?>, physicalReplacement: MutableState<MemoPhysicalPreparation?>,
    replacementInstalling: MutableState<Boolean>, deviceConnection: MutableState<MemoConnection?>, replacementPendingAck: MutableState<MemoReplacementPendingAck?>,
    manifest: MutableState<MemoSync?>, available: MutableState<Set<String>?>, currentId: MutableState<String>, arrivingId: MutableState<String?>,
    clockAnchor: MutableState<Pair<Long, Long>?>, weather: MutableState<MemoWeather?>, paused: MutableState<Boolean>, dock: MutableState<Boolean>,
    pairingComplete: MutableState<Boolean>, recovery: MutableState<DisplayRecovery?>, syncAttempt: MutableState<DisplaySyncAttempt?>, syncLink: MutableState<DisplayLink?>,
    online: MutableState<Boolean>, receipts: MutableState<List<PendingDisplayReceipt>>, receiptError: MutableState<Boolean>, pairingExpired: MutableState<Boolean>,
    errorState: MutableState<String?>, name: MutableState<String>, location: MutableState<String>, zone: MutableState<String>, manualZone: MutableState<Boolean>,
    step: MutableIntState, brightness: MutableFloatState, volume: MutableFloatState, sound: MutableState<Boolean>, clock: MutableState<Boolean>, clock24: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>, quietHours: MutableState<Boolean>, showWeather: MutableState<Boolean>, networkWeather: MutableState<Boolean>,
    textSizeIndex: MutableIntState, dateFormat: MutableIntState, fahrenheit: MutableState<Boolean>, city: MutableState<WeatherCity>, interval: MutableIntState,
    transition: MutableState<String>, newest: MutableState<Boolean>, standbyClock: MutableState<Boolean>, keepAwake: MutableState<Boolean>, boot: MutableState<Boolean>,
    settingsSavedSignal: MutableIntState,
) {
    TODO("issue 6")
}

@Composable
internal fun MemoConnectionDetails(client: MemoClient, connection: MemoConnection, online: MutableState<Boolean>, name: MutableState<String>, zone: MutableState<String>, forget: MutableState<Boolean>) {
    TODO("issue 6")
}
