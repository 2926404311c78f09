/*
 * Builds the tablet settings screen: a header bar with a back button, the brand mark and an
 * optional clock, and below it a sidebar rail beside a scrolling column of panels. The integer in
 * settingsPage picks which page composables appear in that column. The class keeps no logic beyond
 * layout. Every state holder it receives is handed down to the page composables, so a page that
 * writes to a holder recomposes this screen through that shared state. The back button passes the
 * whole set of settings holders to closeDisplaySettings.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import android.media.SoundPool
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor field is a state holder, callback or service passed in by the caller. The
 * class only forwards them to child composables, so the caller owns all the state and this object
 * can be rebuilt without losing anything.
 */
internal class MemoDisplayBoxContent(
    private val prefs: SharedPreferences,private val locale:String,private val client:MemoClient,private val settingsTime:String?,
    private val deviceEditor:MutableState<DeviceEditor>,private val settingsPage:MutableIntState,
    private val name:MutableState<String>,private val location:MutableState<String>,private val zone:MutableState<String>,private val manualZone:MutableState<Boolean>,
    private val brightness:MutableFloatState,private val volume:MutableFloatState,private val sound:MutableState<Boolean>,private val clock:MutableState<Boolean>,
    private val clock24:MutableState<Boolean>,private val voiceEnabled:MutableState<Boolean>,private val quietHours:MutableState<Boolean>,val showWeather:MutableState<Boolean>,
    val networkWeather:MutableState<Boolean>,private val textSizeIndex:MutableIntState,private val dateFormat:MutableIntState,private val fahrenheit:MutableState<Boolean>,
    private val city:MutableState<WeatherCity>,private val interval:MutableIntState,private val transition:MutableState<String>,
    private val newest:MutableState<Boolean>,private val standbyClock:MutableState<Boolean>,private val keepAwake:MutableState<Boolean>,private val boot:MutableState<Boolean>,
    private val step:MutableIntState,private val settingsSavedSignal:MutableIntState,private val settingsScroll:ScrollState,
    private val sidebarScroll:ScrollState,private val tabOrder:List<Int>,
    private val restoreEditorFocus:MutableState<DeviceEditor>,private val icons:List<Int>,private val tabs:List<String>,private val expiredPairing:Boolean,private val power:MemoDisplayPower,private val subtitle:String,
    private val roomFocus:FocusRequester,private val naming:@Composable (String,String,(String)->Unit,(String)->Unit)->Unit,private val scope:CoroutineScope,private val currentOrientation:State<String>,
    private val zoneLabel:String,private val zoneFocus:FocusRequester,private val zonePicker:@Composable (String,String,(String)->Unit,(String)->Unit)->Unit,private val activity:MainActivity,
    private val deviceSaveError:MutableState<String?>,private val deviceConflict:MutableState<Boolean>,private val deviceEditorGeneration:MutableIntState,private val manifest:MutableState<MemoSync?>,private val deviceDraftVersion:MutableIntState,private val draftRoom:MutableState<String>,
    private val draftLocation:MutableState<String>,private val deviceSaving:MutableState<Boolean>,private val deviceConnection:MutableState<MemoConnection?>,private val syncRestart:MutableIntState,private val draftZone:MutableState<String>,
    private val draftZoneSearch:MutableState<String>,private val networkZone:MutableState<String>,private val chooseLanguage:MutableState<Boolean>,private val sleepDisplay:MutableState<Boolean>,private val dock:MutableState<Boolean>,
    private val voiceEngine:MutableState<TextToSpeech?>,private val powerAction:MutableState<DisplayPowerAction?>,private val statusTime:ZonedDateTime,private val voiceReady:MutableState<Boolean>,
    private val sounds:SoundPool,private val chimeReady:MutableState<Boolean>,private val sample:Int,private val online:MutableState<Boolean>,
    private val forget:MutableState<Boolean>,private val pairing:MutableState<MemoPairing?>,private val pendingOwner:MutableState<SetupClaimStatus?>,private val pairingLink:State<DisplayLink?>,
    private val connectivity:DisplayConnectivity,private val replacementAckPreferences:SharedPreferences,private val confirmableKeys:MutableState<Set<String>>,private val retainedUntil:MutableState<Map<String,Long>>,
    private val cache:DisplayCache,private val receiptStore:MemoDisplayReceipts,private val syncHealth:MutableState<MemoSyncHealth>,private val busy:MutableState<Boolean>,
    private val verifier:MutableState<String?>,private val physicalReplacement:MutableState<MemoPhysicalPreparation?>,private val replacementInstalling:MutableState<Boolean>,private val replacementPendingAck:MutableState<MemoReplacementPendingAck?>,
    private val available:MutableState<Set<String>?>,private val currentId:MutableState<String>,private val arrivingId:MutableState<String?>,private val clockAnchor:MutableState<Pair<Long,Long>?>,
    private val weather:MutableState<MemoWeather?>,private val paused:MutableState<Boolean>,private val pairingComplete:MutableState<Boolean>,private val recovery:MutableState<DisplayRecovery?>,
    private val syncAttempt:MutableState<DisplaySyncAttempt?>,private val syncLink:MutableState<DisplayLink?>,private val receipts:MutableState<List<PendingDisplayReceipt>>,private val receiptError:MutableState<Boolean>,
    private val pairingExpired:MutableState<Boolean>,private val errorState:MutableState<String?>,private val pairPanel:@Composable ()->Unit,private val networkPanel:@Composable ()->Unit,
    private val syncStatus:String,private val lastSuccessfulSync:String,
    private val cityQuery:MutableState<String>,private val cities:MutableState<List<WeatherCity>?>,private val active:List<Pair<MemoNote,Occurrence>>,
    private val systemInformation:State<MemoSystemInformation?>,
){
// Declared on BoxWithConstraintsScope so that maxWidth and maxHeight, the space the parent box
// offers, drive every size below.
@Composable
fun BoxWithConstraintsScope.Content(){
    // Under 600dp the panels are told they are compact, and the gap between panels shrinks from
    // 14dp to 10dp.
    val compact=maxWidth<600.dp
    val fontScale=LocalDensity.current.fontScale
    // A font scale of 1.5 or more switches the header to a taller layout: at least 104dp instead
    // of 64dp, the back button at the top start, and the brand lowered to the bottom centre.
    val large=fontScale>=1.5f
    // The header clock needs both 500dp of width and a font scale below 1.5.
    val showHeaderClock=maxWidth>=500.dp&&!large
    // Only height strictly greater than width counts as portrait, so a square box uses the
    // landscape sizes.
    val portrait=maxHeight>maxWidth
    // Side padding is 2.5% of width clamped to 16–32dp. For example, 800dp gives 20dp, and 1600dp
    // would give 40dp, which is clamped to 32dp.
    val horizontal=(maxWidth*0.025f).coerceIn(16.dp,32.dp)
    // The gap between the sidebar and the content is 2.1875% of width clamped to 12–28dp. For
    // example, 800dp gives 17.5dp and 1280dp gives exactly 28dp.
    val gap=(maxWidth*0.021875f).coerceIn(12.dp,28.dp)
    // Portrait uses a fixed 112dp rail. Landscape takes 20.625% of width clamped to 150–264dp, so
    // 800dp gives 165dp and 1280dp gives 264dp.
    val columnWidth=if(portrait)112.dp else (maxWidth*0.20625f).coerceIn(150.dp,264.dp)
    // This is a plain Float rather than Dp, because maxWidth.value is used. For example, 800dp
    // gives 17.5+2=19.5, and 400dp gives 10.75, which is raised to 18.
    val railText=(maxWidth.value*0.021875f+2f).coerceIn(18f,30f)
    // Inner clearance for the sidebar is 1.25% of width clamped to 8–16dp, so 800dp gives 10dp.
    val paneClearance=(maxWidth*0.0125f).coerceIn(8.dp,16.dp)
    Column(Modifier.fillMaxSize()){
    // Header side padding is 3.75% of width clamped to 12–48dp, so 800dp gives 30dp and 1280dp
    // gives 48dp.
    Box(Modifier.fillMaxWidth().background(paper).heightIn(min=if(large)104.dp else 64.dp).padding(horizontal=(this@Content.maxWidth*0.0375f).coerceIn(12.dp,48.dp))){
        // The close lambda is cached across recompositions and rebuilt only when prefs, locale or
        // client change. It passes the state holders themselves, not their current values.
        val closeSettings=remember(prefs,locale,client){{closeDisplaySettings(deviceEditor,settingsPage,prefs,locale,name,location,zone,manualZone,brightness,volume,sound,clock,clock24,voiceEnabled,quietHours,showWeather,networkWeather,textSizeIndex,dateFormat,fahrenheit,city,client,interval,transition,newest,standbyClock,keepAwake,boot,step,settingsSavedSignal)}}
        // The back button's alignment follows the same large-font switch as the header height, so
        // it does not collide with the brand that moves down in that layout.
        MemoTabletBack(displayAppLabel(locale,"Back to display","返回展示"),Modifier.align(if(large)Alignment.TopStart else Alignment.CenterStart),closeSettings)
        // The bottom padding only applies in the large layout, where the brand sits at the bottom
        // edge of the taller header.
        MemoTabletBrand(Modifier.align(if(large)Alignment.BottomCenter else Alignment.Center).padding(bottom=if(large)8.dp else 0.dp))
        // The header clock is left out on narrow screens, at large font scales and when no time is given.
        if(showHeaderClock&&settingsTime!=null)Text(settingsTime,Modifier.align(Alignment.CenterEnd).padding(end=8.dp),secondaryInk,fontSize=18.sp)
    }
    // weight(1f) gives this row all the height the header leaves in the outer column. The bottom
    // padding reuses the horizontal value so the content keeps an even margin.
    Row(Modifier.weight(1f).fillMaxWidth().padding(start=horizontal,top=24.dp,end=horizontal,bottom=horizontal),horizontalArrangement=Arrangement.spacedBy(gap)){
        // The Surface's own shadowElevation is zero, so any shadow on the sidebar comes from the
        // memoIslandShadow modifier.
        Surface(Modifier.width(columnWidth).then(memoIslandShadow(24.dp)),RoundedCornerShape(24.dp),color=paper,shadowElevation=0.dp){
            // The sidebar receives the same settingsPage holder that the content column reads
            // below, together with the editor and focus holders.
            MemoSettingsSidebar(sidebarScroll,paneClearance,railText,tabOrder,portrait,locale,settingsPage,deviceEditor,restoreEditorFocus,icons,tabs)
        }
        // The content column scrolls with settingsScroll, which the caller supplies. Its position
        // is therefore kept by the caller rather than created here.
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(settingsScroll).padding(bottom=14.dp),verticalArrangement=Arrangement.spacedBy(if(compact)10.dp else 14.dp)){
            Column(Modifier.padding(top = 2.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // includeFontPadding is off so the subtitle's first line starts at the 2dp top
                // padding without the platform's extra font spacing.
                Text(subtitle, color = secondaryInk, fontSize = 18.sp, letterSpacing = 0.sp, lineHeight = 27.sp, style = MaterialTheme.typography.bodyLarge.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)))
            }
            // Page 0 shows the device settings panel, which receives the draft room, location and
            // zone holders and the save and conflict flags.
            if(settingsPage.intValue==0)MemoTabletPanel(compact){
                MemoDeviceSettingsPage(roomFocus,prefs,naming,locale,client,scope,currentOrientation,zoneLabel,zoneFocus,zonePicker,power,activity,name,deviceSaveError,deviceConflict,deviceEditorGeneration,manifest,deviceDraftVersion,draftRoom,location,draftLocation,restoreEditorFocus,deviceEditor,deviceSaving,zone,city,manualZone,deviceConnection,brightness,volume,sound,clock,clock24,voiceEnabled,quietHours,showWeather,networkWeather,textSizeIndex,dateFormat,fahrenheit,interval,transition,newest,standbyClock,keepAwake,boot,step,settingsSavedSignal,syncRestart,draftZone,draftZoneSearch,networkZone,chooseLanguage,sleepDisplay,dock,voiceEngine,settingsPage,powerAction)
            }
            if(settingsPage.intValue==2)MemoTabletPanel(compact){
                // Page 2 shows the display settings panel, and the general panel further down is
                // added under it as well.
                with(MemoTextSizeColumn(prefs,locale,client,textSizeIndex,name,location,zone,manualZone,brightness,volume,sound,clock,clock24,voiceEnabled,quietHours,showWeather,networkWeather,dateFormat,fahrenheit,city,interval,transition,newest,standbyClock,keepAwake,boot,step,settingsSavedSignal)){Content()}
            }
            // Page 3 stacks two panels, clock settings and then sound settings, and it is excluded
            // from the general panel below.
            if(settingsPage.intValue==3){
                MemoTabletPanel(compact){
                    MemoClockSettingsPage(locale,interval,prefs,client,name,location,zone,manualZone,brightness,volume,sound,clock,clock24,voiceEnabled,quietHours,showWeather,networkWeather,textSizeIndex,dateFormat,fahrenheit,city,transition,newest,standbyClock,keepAwake,boot,step,settingsSavedSignal)
                }
                MemoTabletPanel(compact){
                    MemoSoundSettingsPage(prefs,locale,client,statusTime,voiceEnabled,voiceEngine,name,location,zone,manualZone,brightness,volume,sound,clock,clock24,quietHours,showWeather,networkWeather,textSizeIndex,dateFormat,fahrenheit,city,interval,transition,newest,standbyClock,keepAwake,boot,step,settingsSavedSignal,voiceReady,sleepDisplay,sounds,chimeReady,sample)
                }
            }
            if(settingsPage.intValue==1){
                // The connection is read once into a local so the null check below can smart-cast
                // it. A MutableState's value cannot be smart-cast directly.
                val connection=deviceConnection.value
                if(connection==null){
                    // With no connection, the pairing steps and pairPanel are shown. The steps
                    // receive nearly every sync, cache and receipt holder, so pairing can fill
                    // them in directly.
                    MemoTabletConnectionSteps(expiredPairing,null,{
                        MemoPairingSteps(expiredPairing,pairing,pendingOwner,pairingLink,connectivity,scope,locale,client,replacementAckPreferences,confirmableKeys,retainedUntil,prefs,cache,receiptStore,syncHealth,activity,currentOrientation,busy,verifier,physicalReplacement,replacementInstalling,deviceConnection,replacementPendingAck,manifest,available,currentId,arrivingId,clockAnchor,weather,paused,dock,pairingComplete,recovery,syncAttempt,syncLink,online,receipts,receiptError,pairingExpired,errorState,name,location,zone,manualZone,step,brightness,volume,sound,clock,clock24,voiceEnabled,quietHours,showWeather,networkWeather,textSizeIndex,dateFormat,fahrenheit,city,interval,transition,newest,standbyClock,keepAwake,boot,settingsSavedSignal)
                    },false){pairPanel()}
                }else{
                    // Once connected, only the connection details are shown, with the forget
                    // holder passed in.
                    MemoTabletPanel(compact){MemoConnectionDetails(client,connection,online,name,zone,forget)}
                }
            }
            // Every page other than device, connection and clock also shows the general settings panel.
            if(settingsPage.intValue!=0&&settingsPage.intValue!=1&&settingsPage.intValue!=3)MemoTabletPanel(compact){
                // This panel appears for pages 2 and 6 and for any page value other than 0, 1 and
                // 3.
                MemoGeneralSettingsPage(prefs,locale,client,portrait,scope,networkPanel,syncStatus,lastSuccessfulSync,activity,settingsPage,brightness,name,location,zone,manualZone,volume,sound,clock,clock24,voiceEnabled,quietHours,showWeather,networkWeather,textSizeIndex,dateFormat,fahrenheit,city,interval,transition,newest,standbyClock,keepAwake,boot,step,settingsSavedSignal,statusTime,deviceConnection,weather,cityQuery,cities,errorState,busy,manifest,settingsTime,active,systemInformation)
            }
            // Page 6 adds a reset button, device details and collapsible diagnostics below its
            // general panel.
            if(settingsPage.intValue==6){
                // Factory reset is offered when the power capabilities report it, and an app reset
                // otherwise.
                val action=if(power.capabilities().factoryReset)DisplayPowerAction.FactoryReset else DisplayPowerAction.ResetApp
                // Pressing the button only stores the chosen action in powerAction. Carrying out
                // the action is left to whatever reads that holder.
                Button({powerAction.value=action},Modifier.fillMaxWidth().heightIn(min=52.dp),shape=RoundedCornerShape(13.dp),colors=ButtonDefaults.buttonColors(containerColor=Color(0xFFA82A30),contentColor=paper)){
                    MemoPowerActionLabel(action,locale)
                }
                // The heading sits outside any panel, so it lines up with the panels instead of
                // appearing inside one.
                Text(displayAppLabel(locale,"Device details","设备详情"),Modifier.padding(horizontal=12.dp,vertical=6.dp),fontSize=18.sp,fontWeight=FontWeight.SemiBold)
                MemoTabletPanel(compact){MemoDeviceDetails(activity,locale,systemInformation)}
                // This flag is remembered inside the page-6 branch. Leaving page 6 drops it from
                // composition, so the diagnostics start collapsed each time the page is opened.
                val detailsExpanded=remember{mutableStateOf(false)}
                // The expanded or collapsed state is exposed as a state description so
                // accessibility services can announce it in the chosen locale.
                TextButton({detailsExpanded.value=!detailsExpanded.value},Modifier.semantics{
                    stateDescription=if(detailsExpanded.value)displayAppLabel(locale,"Expanded","已展开")else displayAppLabel(locale,"Collapsed","已折叠")
                }){
                    MemoDetailsToggleLabel(detailsExpanded,locale)
                }
                // Diagnostics are composed only while the toggle is expanded, and they also
                // receive the manifest holder.
                if(detailsExpanded.value)MemoTabletPanel(compact){MemoDeviceDiagnostics(activity,locale,systemInformation,manifest)}
            }
            // A non-null errorState is shown at the end of the column on every page, in the
            // theme's error colour.
            errorState.value?.let{Text(it,color=MaterialTheme.colorScheme.error)}
        }
    }
    }
}
}
