/*
 * Settings page 1: pairing an unpaired display with a code that the phone claims, and the details
 * of a paired display's connection.
 */
package app.lorsaza.memo

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Reads the locale tag from the "memo" preferences on each call rather than taking it as a
 * parameter, and falls back to the device locale.
 */
@Composable
private fun label(english:String,chinese:String)=displayAppLabel(LocalContext.current.getSharedPreferences("memo",Context.MODE_PRIVATE).getString("locale",null)?:Locale.getDefault().toLanguageTag(),english,chinese)

/**
 * Stacks the title, an optional message, then the caller's steps and panel. The title switches to
 * the expired wording when expired is true.
 */
@Composable
internal fun MemoTabletConnectionSteps(expired: Boolean, message: String?, steps: @Composable () -> Unit, waiting: Boolean, panel: @Composable () -> Unit) {
    Column(verticalArrangement=Arrangement.spacedBy(12.dp)){
        Text(if(expired)label("This pairing code expired","配对码已过期")else label("Pair this display","配对此显示屏"),color=ink,fontSize=28.sp,fontWeight=FontWeight.SemiBold)
        message?.let{Text(it,color=secondaryInk)}
        steps()
        panel()
    }
}

/**
 * Asks the server for a pairing code, then polls that code once a second until a phone claims it
 * or it expires. A claim becomes the stored connection, and the claim's room name and time zone
 * are saved at once.
 */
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
    // Saves with the current locale, so a claim never changes the language.
    val save={displayAppSaveSettings(prefs,locale,name,location,zone,manualZone,brightness,volume,sound,clock,clock24,voiceEnabled,quietHours,showWeather,networkWeather,textSizeIndex,dateFormat,fahrenheit,city,client,interval,transition,newest,standbyClock,keepAwake,boot,step,settingsSavedSignal)}
    // Every failure, whether from the code request or from polling, ends in errorState with the
    // error message appended.
    val fail={error:Throwable->errorState.value=displayAppLabel(locale,"Pairing failed: ","配对失败：")+error.message}
    val code=pairing.value?.code
    Text(displayAppLabel(locale,"1. Get a code.\n2. In the memo app on your phone, add a display and enter the code.\n3. This display connects by itself.","1. 获取配对码。\n2. 在手机上的 memo 应用中添加显示屏并输入配对码。\n3. 本显示屏会自动连接。"),color=ink)
    // A new code clears the previous owner status, the expired flag and any error, so the steps
    // start fresh.
    Button({scope.launch{runCatching{client.json.decodeFromJsonElement(MemoPairing.serializer(),client.request("pairings","POST"))}.onSuccess{pairing.value=it;pendingOwner.value=null;pairingExpired.value=false;errorState.value=null}.onFailure(fail)}}){
        Text(if(expiredPairing)displayAppLabel(locale,"Get a new code","获取新配对码")else displayAppLabel(locale,"Get a code","获取配对码"))
    }
    // The effect is keyed on the code: a new code restarts polling. When pairing becomes null, the
    // effect leaves composition and the loop is cancelled.
    if(code!=null)LaunchedEffect(code){
        while(true){
            delay(1000)
            // runCatching also catches this effect's cancellation. ensureActive rethrows it, so a
            // cancelled poll ends the loop instead of being shown as a pairing failure.
            runCatching{client.json.decodeFromJsonElement(SetupClaimStatus.serializer(),client.request("pairings/$code"))}.onFailure{ensureActive();fail(it)}.onSuccess{
                // The latest status is kept, and MainActivity hides the code once that status is
                // "claimed".
                pendingOwner.value=it
                val claim=it.claim
                // Setting deviceConnection triggers the sync effect in MainActivity, which stores
                // the connection and uses its token.
                if(it.status=="claimed"&&claim!=null){deviceConnection.value=MemoConnection(claim.displayId!!,it.token!!,claim.id);name.value=claim.name;zone.value=claim.timeZone;pairingComplete.value=true;save()}
                // Clearing pairing removes the code, and with it this polling effect.
                if(it.status=="expired"){pairingExpired.value=true;pairing.value=null}
            }
        }
    }
}

/**
 * Shows the paired display's name, zone, owner and online state.
 */
@Composable
internal fun MemoConnectionDetails(client: MemoClient, connection: MemoConnection, online: MutableState<Boolean>, name: MutableState<String>, zone: MutableState<String>, forget: MutableState<Boolean>) {
    Text(name.value,color=ink,fontSize=28.sp,fontWeight=FontWeight.SemiBold)
    Text(label("Time zone: ","时区：")+zone.value,color=secondaryInk)
    Text(label("Owner: ","所有者：")+connection.owner,color=secondaryInk)
    Text(if(online.value)label("Online","在线")else label("Offline","离线"),color=if(online.value)brandBlue else secondaryInk)
    // This only raises a flag; MainActivity clears the connection, the pairing and the owner
    // status, then resets the flag.
    OutlinedButton({forget.value=true}){Text(label("Forget this connection","忘记此连接"))}
}
