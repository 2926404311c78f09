/*
 * The start of the app. A screen at least 600dp wide is the memo display: its clock, date and
 * memos, and the settings screen built by MemoDisplayBoxContent. A smaller screen is the phone
 * controller. Every setting is loaded from the preferences that displayAppSaveSettings writes.
 */
package app.lorsaza.memo

import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer

/**
 * Every saved value is read once in onCreate into Compose state objects made outside setContent.
 * Those same objects are passed by reference to every settings page, so a change on any page is
 * seen everywhere.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the same "memo" preferences file that displayAppSaveSettings writes and that the
        // connection page's label helper reads the locale from.
        val prefs = getSharedPreferences("memo", MODE_PRIVATE)
        // A saved "server" value wins over the built-in URL resource.
        val client = MemoClient(prefs.getString("server", null) ?: getString(R.string.memo_server_url))
        // Below 600dp the phone controller is shown and onCreate returns here, so on phones none
        // of the display state, speech engine or sound pool below is created.
        if (resources.configuration.smallestScreenWidthDp < 600) {
            client.token = prefs.getString("accountToken", "")!!
            setContent { MaterialTheme { PhoneScreen(prefs, client) } }
            return
        }
        // Each helper seeds a state with the stored value or the given default. The keys must
        // match those in displayAppSaveSettings, or a saved setting would not come back on the
        // next start.
        fun flag(key: String, default: Boolean = false) = mutableStateOf(prefs.getBoolean(key, default))
        fun text(key: String, default: String = "") = mutableStateOf(prefs.getString(key, default)!!)
        fun number(key: String, default: Int = 0) = mutableIntStateOf(prefs.getInt(key, default))
        fun level(key: String, default: Float) = mutableFloatStateOf(prefs.getFloat(key, default))
        // Without a saved zone the display starts in the system zone, and manualZone stays false
        // until the zone editor changes it.
        val name = text("name"); val location = text("location"); val zone = text("zone", ZoneId.systemDefault().id); val manualZone = flag("manualZone")
        val brightness = level("brightness", 0.8f); val volume = level("volume", 0.6f); val sound = flag("sound", true); val clock = flag("clock", true)
        val clock24 = flag("clock24"); val voiceEnabled = flag("voiceEnabled"); val quietHours = flag("quietHours"); val showWeather = flag("showWeather", true)
        // textSizeIndex defaults to 2, the third entry of memoTextSizes, "Room view".
        val networkWeather = flag("networkWeather", true); val textSizeIndex = number("textSizeIndex", 2); val dateFormat = number("dateFormat"); val fahrenheit = flag("fahrenheit")
        // The city is stored as a JSON string. With none saved the state holds a WeatherCity with
        // an empty name, so it is not null here.
        val city = mutableStateOf(prefs.getString("city", null)?.let { client.json.decodeFromString(WeatherCity.serializer(), it) } ?: WeatherCity(""))
        val interval = number("interval", 30); val transition = text("transition", "fade"); val newest = flag("newest", true); val standbyClock = flag("standbyClock")
        // settingsSavedSignal is a counter that every displayAppSaveSettings call bumps, and the
        // locale in the composition below is keyed on it.
        val keepAwake = flag("keepAwake", true); val boot = flag("boot", true); val step = number("step"); val settingsSavedSignal = mutableIntStateOf(0)
        // The connection is stored as JSON under "connection", and null means the display is not
        // paired.
        val deviceConnection = mutableStateOf(prefs.getString("connection", null)?.let { client.json.decodeFromString(MemoConnection.serializer(), it) })
        // A settingsPage of -1 means the settings overlay is closed, and 0 to 6 select a page.
        // DeviceEditor.None means no device editor is open.
        val settingsPage = mutableIntStateOf(-1); val deviceEditor = mutableStateOf(DeviceEditor.None); val restoreEditorFocus = mutableStateOf(DeviceEditor.None)
        // syncRestart is only ever bumped: changing it re-runs the sync effect with the same
        // connection.
        val manifest = mutableStateOf<MemoSync?>(null); val online = mutableStateOf(false); val syncStatus = mutableStateOf(""); val syncRestart = mutableIntStateOf(0)
        val forget = mutableStateOf(false); val powerAction = mutableStateOf<DisplayPowerAction?>(null); val pairing = mutableStateOf<MemoPairing?>(null)
        val pendingOwner = mutableStateOf<SetupClaimStatus?>(null); val pairingExpired = mutableStateOf(false); val errorState = mutableStateOf<String?>(null)
        val draftRoom = mutableStateOf(""); val draftLocation = mutableStateOf(""); val draftZone = mutableStateOf(""); val draftZoneSearch = mutableStateOf("")
        val roomFocus = FocusRequester(); val zoneFocus = FocusRequester(); val voiceReady = mutableStateOf(false); val chimeReady = mutableStateOf(false)
        val voiceEngine = mutableStateOf<TextToSpeech?>(null); val deviceSaveError = mutableStateOf<String?>(null); val deviceConflict = mutableStateOf(false)
        // A deviceDraftVersion of 0 means the server version of the device record is not known
        // yet, so the device page fetches it before its first PATCH.
        val deviceEditorGeneration = mutableIntStateOf(0); val deviceDraftVersion = mutableIntStateOf(0); val deviceSaving = mutableStateOf(false); val networkZone = mutableStateOf("")
        val chooseLanguage = mutableStateOf(false); val busy = mutableStateOf(false); val pairingComplete = mutableStateOf(false); val cityQuery = mutableStateOf("")
        val cities = mutableStateOf<List<WeatherCity>?>(null); val weather = mutableStateOf<MemoWeather?>(null)
        // voiceReady turns true only when the engine reports SUCCESS in its init callback; until
        // then the voice test button does nothing.
        voiceEngine.value = TextToSpeech(this) { voiceReady.value = it == TextToSpeech.SUCCESS }
        // At most one stream plays at a time, routed with notification usage.
        val sounds = SoundPool.Builder().setMaxStreams(1).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()).build()
        // A load status of 0 means success. chimeReady gates the play button, so no chime is
        // requested before the sample has loaded.
        sounds.setOnLoadCompleteListener { _, _, status -> chimeReady.value = status == 0 }
        // sample is the SoundPool id that the sound page passes to play.
        val sample = sounds.load(this, R.raw.memo_chime, 1)
        // Holds the device model, the OS release and the app's versionName, with an empty string
        // when versionName is null.
        val systemInformation = mutableStateOf<MemoSystemInformation?>(MemoSystemInformation(Build.MODEL, Build.VERSION.RELEASE, packageManager.getPackageInfo(packageName, 0).versionName ?: ""))
        val power = MemoDisplayPower(this)
        // The orientation is read once here, from the configuration in effect when onCreate runs.
        val orientation = mutableStateOf(if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape")
        setContent {
            // The locale is re-read whenever settingsSavedSignal changes, because each save writes
            // the "locale" key. A language choice therefore takes effect on the next recomposition
            // without a restart.
            val locale = remember(settingsSavedSignal.intValue) { prefs.getString("locale", null) ?: Locale.getDefault().toLanguageTag() }
            val scope = rememberCoroutineScope()
            val now = remember { mutableStateOf(ZonedDateTime.now()) }
            // Ticks every second and drives the clock, the date and the memo list. The loop ends
            // when the composition leaves.
            LaunchedEffect(Unit) { while (true) { delay(1000); now.value = ZonedDateTime.now() } }
            // A zone id that ZoneId.of rejects falls back to the system zone instead of failing
            // the clock.
            val statusTime = now.value.withZoneSameInstant(runCatching { ZoneId.of(zone.value) }.getOrDefault(ZoneId.systemDefault()))
            // At 14:05 this gives "14:05" with clock24 on and "2:05 PM" with it off. The AM/PM
            // text follows the locale.
            val time = statusTime.format(DateTimeFormatter.ofPattern(if (clock24.value) "HH:mm" else "h:mm a", Locale.forLanguageTag(locale)))
            val connection = deviceConnection.value
            // Re-runs when the connection object changes (pairing or forget) or when syncRestart
            // is bumped. A run still in flight is cancelled by the new one.
            LaunchedEffect(connection, syncRestart.intValue) {
                // The connection is persisted first. putString with null removes the key, so
                // forgetting the display also clears the stored connection.
                prefs.edit().putString("connection", connection?.let { client.json.encodeToString(MemoConnection.serializer(), it) }).apply()
                // The token must be set before client.request below, which reads it when the call
                // starts.
                client.token = connection?.token ?: ""
                // When unpaired, the memo list is dropped and the display shows offline without
                // making any request.
                if (connection == null) { manifest.value = null; online.value = false; return@LaunchedEffect }
                syncStatus.value = displayAppLabel(locale, "Syncing…", "正在同步…")
                // This is one fetch per run, not a polling loop. The list and its sync time
                // replace the previous manifest only on success, so a failure keeps the last memos
                // on screen and only the status text changes.
                runCatching { client.json.decodeFromJsonElement(ListSerializer(MemoNote.serializer()), client.request("memos")) }
                    .onSuccess { manifest.value = MemoSync(it, ZonedDateTime.now()); online.value = true; syncStatus.value = displayAppLabel(locale, "Up to date", "已同步") }
                    .onFailure { online.value = false; syncStatus.value = displayAppLabel(locale, "Offline: ", "离线：") + it.message }
            }
            // The effect resets its own flag after clearing, so a later Forget press changes the
            // key again. Clearing deviceConnection then makes the sync effect above empty the
            // manifest.
            LaunchedEffect(forget.value) { if (forget.value) { deviceConnection.value = null; pairing.value = null; pendingOwner.value = null; forget.value = false } }
            // Rebuilt on every tick, pairing each memo with the current time; an empty list when
            // there is no manifest.
            val active = manifest.value?.memos.orEmpty().map { it to Occurrence(now.value) }
            MaterialTheme {
                // While settingsPage is 0 or above, the settings overlay replaces the main column,
                // drawn on paper at 94% opacity.
                if (settingsPage.intValue >= 0) BoxWithConstraints(Modifier.fillMaxSize().background(paper.copy(alpha = 0.94f))) {
                    // The arguments are positional and must stay in the order of
                    // MemoDisplayBoxContent's parameters. The seven icons and seven labels are
                    // indexed by the page numbers 0..6 given as the tab order.
                    with(MemoDisplayBoxContent(
                        prefs, locale, client, time, deviceEditor, settingsPage, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours,
                        showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal,
                        rememberScrollState(), rememberScrollState(), (0..6).toList(), restoreEditorFocus,
                        listOf(R.drawable.memo_tab_device, R.drawable.memo_tab_connection, R.drawable.memo_tab_display, R.drawable.memo_tab_clock, R.drawable.memo_tab_weather, R.drawable.memo_tab_network, R.drawable.memo_tab_system),
                        listOf(displayAppLabel(locale, "Device", "设备"), displayAppLabel(locale, "Connection", "连接"), displayAppLabel(locale, "Display", "显示"), displayAppLabel(locale, "Clock and sound", "时钟与声音"),
                            displayAppLabel(locale, "Weather", "天气"), displayAppLabel(locale, "Network", "网络"), displayAppLabel(locale, "System", "系统")),
                        pairingExpired.value, power, listOf(name.value, location.value).filter { it.isNotBlank() }.joinToString(" · "), roomFocus,
                        { room, place, onRoom, onPlace ->
                            OutlinedTextField(room, { onRoom(it.take(60)) }, Modifier.fillMaxWidth().focusRequester(roomFocus), label = { Text(displayAppLabel(locale, "Room name", "房间名称")) }, singleLine = true)
                            // The room field above keeps only the first 60 characters, but the
                            // location field has no length limit.
                            OutlinedTextField(place, onPlace, Modifier.fillMaxWidth(), label = { Text(displayAppLabel(locale, "Location", "位置")) }, singleLine = true)
                            MemoRoomNameChoices(room, onRoom, true)
                        },
                        scope, orientation, zone.value, zoneFocus,
                        { picked, search, onZone, onSearch ->
                            OutlinedTextField(search, onSearch, Modifier.fillMaxWidth().focusRequester(zoneFocus), label = { Text(displayAppLabel(locale, "Search time zones", "搜索时区")) }, singleLine = true)
                            // A blank search lists nothing. Otherwise spaces become underscores
                            // and matching ignores case, so "new york" finds "America/New_York",
                            // and only the first 8 sorted matches are shown.
                            ZoneId.getAvailableZoneIds().filter { search.isNotBlank() && it.contains(search.trim().replace(' ', '_'), true) }.sorted().take(8).forEach {
                                // The currently picked zone is highlighted in brand blue.
                                TextButton({ onZone(it) }) { Text(it, color = if (it == picked) brandBlue else ink) }
                            }
                        },
                        this@MainActivity, deviceSaveError, deviceConflict, deviceEditorGeneration, manifest, deviceDraftVersion, draftRoom, draftLocation,
                        deviceSaving, deviceConnection, syncRestart, draftZone, draftZoneSearch, networkZone, chooseLanguage, held(false), held(false),
                        voiceEngine, powerAction, statusTime, voiceReady, sounds, chimeReady, sample, online, forget, pairing, pendingOwner, held(null),
                        DisplayConnectivity(), getSharedPreferences("memo-replacement", MODE_PRIVATE), held(emptySet()), held(emptyMap()),
                        DisplayCache(), MemoDisplayReceipts(), held(MemoSyncHealth()), busy, held(null), held(null), held(false), held(null),
                        held(null), held(""), held(null), held(null), weather, held(false), pairingComplete, held(null),
                        held(null), held(null), held(emptyList()), held(false), pairingExpired, errorState,
                        { pairing.value?.takeIf { pendingOwner.value?.status != "claimed" }?.let { Text(it.code, fontSize = 64.sp, fontWeight = FontWeight.Bold, color = brandBlue, letterSpacing = 8.sp) } },
                        { Text(client.server, color = secondaryInk); Text(if (online.value) displayAppLabel(locale, "Online", "在线") else displayAppLabel(locale, "Offline", "离线"), color = ink) },
                        syncStatus.value, memoLastSync(manifest.value, locale),
                        cityQuery, cities, active, systemInformation,
                    )) { Content() }
                } else Column(Modifier.fillMaxSize().background(paper).padding(48.dp), Arrangement.spacedBy(16.dp)) {
                    if (clock.value) Text(time, color = ink, fontSize = 96.sp, fontWeight = FontWeight.Light)
                    Text(memoDate(statusTime, dateFormat.intValue, locale), color = secondaryInk, fontSize = 32.sp)
                    // Each size step adds 12sp: index 0 gives 28sp, the default 2 gives 52sp and 3
                    // gives 64sp.
                    active.forEach { Text(it.first.title, color = ink, fontSize = (28 + 12 * textSizeIndex.intValue).sp) }
                    // Opens the overlay at page 0.
                    Button({ settingsPage.intValue = 0 }) { Text(displayAppLabel(locale, "Settings", "设置")) }
                }
                // A pending power action shows a confirmation. Both buttons clear powerAction
                // first, and only the confirm button calls power.perform.
                powerAction.value?.let { action ->
                    AlertDialog({ powerAction.value = null }, { TextButton({ powerAction.value = null; power.perform(action) }) { MemoPowerActionLabel(action, locale) } },
                        dismissButton = { TextButton({ powerAction.value = null }) { Text(displayAppLabel(locale, "Cancel", "取消")) } },
                        text = { Text(displayAppLabel(locale, "This cannot be undone. Continue?", "此操作无法撤销。要继续吗？")) })
                }
            }
        }
    }
}
