/*
 * Settings page 0: the room name with its location, the time zone and the language of the display,
 * each edited in place and saved locally and, when connected, on the server.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Each of the three rows shows a value with an Edit button. deviceEditor chooses which of the room
 * and zone editors is open, while the language row uses chooseLanguage instead.
 */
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
    // Takes the locale tag to save so that the language row can store a new tag; every other save
    // passes the current one.
    val save={tag:String->displayAppSaveSettings(prefs,tag,name,location,zone,manualZone,brightness,volume,sound,clock,clock24,voiceEnabled,quietHours,showWeather,networkWeather,textSizeIndex,dateFormat,fahrenheit,city,client,interval,transition,newest,standbyClock,keepAwake,boot,step,settingsSavedSignal)}
    // Copies the drafts into the live settings, marking the zone as manually chosen only when it
    // actually changed, then saves and closes the editor.
    val take={if(draftZone.value!=zone.value){zone.value=draftZone.value;manualZone.value=true};name.value=draftRoom.value;location.value=draftLocation.value;save(locale);deviceEditor.value=DeviceEditor.None}
    // When offline, the drafts are applied at once. When connected, the change goes to the server
    // first and is applied only after the PATCH succeeds.
    val commit:()->Unit={
        val connection=deviceConnection.value
        if(connection==null)take() else{
            deviceSaving.value=true
            scope.launch{
                val route="devices/${connection.displayId}"
                // A version of 0 means unknown, so the current record is fetched first. Example:
                // the GET returns version 7, the PATCH sends 7, the server answers 8, and 8 is
                // kept for the next save.
                try{if(deviceDraftVersion.intValue==0)deviceDraftVersion.intValue=client.request(route).jsonObject["version"]!!.jsonPrimitive.int
                    deviceDraftVersion.intValue=client.request(route,"PATCH",buildJsonObject{put("name",draftRoom.value);put("location",draftLocation.value);put("timeZone",draftZone.value);put("version",deviceDraftVersion.intValue)}).jsonObject["version"]!!.jsonPrimitive.int;take()
                }catch(error:Exception){if((error as? MemoRequestException)?.status==409){deviceConflict.value=true;deviceDraftVersion.intValue=0}else deviceSaveError.value=error.message}
                // Runs after success or failure and re-enables Save.
                deviceSaving.value=false
            }
        }
    }
    @Composable
    fun Line(title:String,value:String,editor:DeviceEditor)=Row(verticalAlignment=Alignment.CenterVertically){
        Column(Modifier.weight(1f)){Text(title,color=secondaryInk);Text(value,color=ink,fontSize=20.sp)}
        // Opening an editor reseeds every draft from the live values and clears old errors, so
        // abandoned edits do not carry over. The language row passes None, which closes any open
        // editor and shows the language choices.
        TextButton({draftRoom.value=name.value;draftLocation.value=location.value;draftZone.value=zone.value;draftZoneSearch.value="";deviceConflict.value=false;deviceSaveError.value=null;deviceEditor.value=editor;chooseLanguage.value=editor==DeviceEditor.None}){Text(displayAppLabel(locale,"Edit","编辑"))}
    }
    @Composable
    fun Editor(focus:FocusRequester,content:@Composable ()->Unit){
        val error=MaterialTheme.colorScheme.error
        content()
        // Requests focus once when the editor appears. Effects run after composition, so content()
        // has already attached the requester to its field.
        LaunchedEffect(Unit){focus.requestFocus()}
        if(deviceConflict.value)Text(displayAppLabel(locale,"This room was changed elsewhere.","此房间已在别处更改。"),color=error)
        deviceSaveError.value?.let{Text(it,color=error)}
        Row{
            Button(commit,enabled=!deviceSaving.value){Text(displayAppLabel(locale,"Save","保存"))}
            // Cancel only closes the editor; the drafts are overwritten on the next Edit.
            TextButton({deviceEditor.value=DeviceEditor.None}){Text(displayAppLabel(locale,"Cancel","取消"))}
        }
    }
    Line(displayAppLabel(locale,"Room","房间"),listOf(name.value,location.value).filter{it.isNotBlank()}.joinToString(" · "),DeviceEditor.Room)
    if(deviceEditor.value==DeviceEditor.Room)Editor(roomFocus){naming(draftRoom.value,draftLocation.value,{draftRoom.value=it},{draftLocation.value=it})}
    Line(displayAppLabel(locale,"Time zone","时区"),zoneLabel,DeviceEditor.Zone)
    if(deviceEditor.value==DeviceEditor.Zone)Editor(zoneFocus){zonePicker(draftZone.value,draftZoneSearch.value,{draftZone.value=it},{draftZoneSearch.value=it})}
    Line(displayAppLabel(locale,"Language","语言"),displayAppLabel(locale,"English","中文"),DeviceEditor.None)
    // Saving "zh" bumps the saved signal, and MainActivity rereads the locale, so every label
    // switches to Chinese.
    if(chooseLanguage.value)Row{listOf("en" to "English","zh" to "中文").forEach{(tag,label)->TextButton({chooseLanguage.value=false;save(tag)}){Text(label)}}}
}
