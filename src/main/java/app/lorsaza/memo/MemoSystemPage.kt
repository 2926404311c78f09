/*
 * The general settings panel (brightness, weather, network, system switches) and the System page:
 * the power actions, the device details and the diagnostics.
 */
package app.lorsaza.memo

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.SharedPreferences
import android.text.format.Formatter
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import java.net.URLEncoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * Draws the single settings sub-panel selected by settingsPage.intValue: 2 for brightness, 4 for
 * weather, 5 for network and sync, and 6 for wake and boot. Most of the state holders are taken
 * only so that save can pass them on together.
 */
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
    // Every control on these panels calls this one lambda after changing its own state, so
    // displayAppSaveSettings always gets the whole current set of settings and
    // settingsSavedSignal, never a single changed field.
    val save = { displayAppSaveSettings(prefs, locale, name, location, zone, manualZone, brightness, volume, sound, clock, clock24, voiceEnabled, quietHours, showWeather, networkWeather, textSizeIndex, dateFormat, fahrenheit, city, client, interval, transition, newest, standbyClock, keepAwake, boot, step, settingsSavedSignal) }
    // Any value other than 2, 4, 5 or 6 draws nothing here.
    when (settingsPage.intValue) {
        // The slider updates brightness on every drag step, but save runs only once the drag ends
        // through onValueChangeFinished, so one drag gives one save. The Slider default range of
        // 0f to 1f applies.
        2 -> { Text(displayAppLabel(locale, "Brightness", "亮度"), color = ink); Slider(brightness.floatValue, { brightness.floatValue = it }, onValueChangeFinished = save) }
        4 -> {
            MemoSwitch(displayAppLabel(locale, "Show weather", "显示天气"), showWeather, save)
            MemoSwitch(displayAppLabel(locale, "Fahrenheit", "华氏度"), fahrenheit, save)
            MemoDetail(locale, "City", "城市", city.value.name)
            // Typing only updates cityQuery. No request is made until Search is pressed.
            OutlinedTextField(cityQuery.value, { cityQuery.value = it }, Modifier.fillMaxWidth(), label = { Text(displayAppLabel(locale, "Search cities", "搜索城市")) }, singleLine = true)
            // The button is disabled while busy is true, so a second search cannot start before
            // the first one returns.
            Button({
                scope.launch {
                    busy.value = true
                    // The query is URL-encoded as UTF-8 so spaces and non-ASCII names survive the
                    // path. For example, "New York" is sent as "New+York". The response is decoded
                    // as a list of WeatherCity.
                    runCatching { client.json.decodeFromJsonElement(ListSerializer(WeatherCity.serializer()), client.request("cities?q=" + URLEncoder.encode(cityQuery.value, "UTF-8"))) }
                        .onSuccess { cities.value = it; errorState.value = null }.onFailure { errorState.value = it.message }
                    // busy is cleared after either outcome. A failure keeps the previous cities
                    // list and shows the exception message. A success clears the error.
                    busy.value = false
                }
            }, enabled = !busy.value) { Text(displayAppLabel(locale, "Search", "搜索")) }
            // A null list means no search has run yet, so nothing is shown. An empty list means
            // the server found no match.
            cities.value?.let { found ->
                if (found.isEmpty()) Text(displayAppLabel(locale, "No city found", "未找到城市"), color = secondaryInk)
                // Picking a city stores it and saves at once. The entry equal (==) to the current
                // city is drawn in brandBlue.
                found.forEach { TextButton({ city.value = it; save() }) { Text("${it.name}, ${it.country}", color = if (it == city.value) brandBlue else ink) } }
            }
        }
        // The caller builds the network panel, the status text and the last-sync text. This branch
        // only lays them out.
        5 -> { networkPanel(); Text(syncStatus, color = ink); MemoDetail(locale, "Last sync", "上次同步", lastSuccessfulSync) }
        // Both switches save immediately, like the other panels.
        6 -> { MemoSwitch(displayAppLabel(locale, "Keep screen awake", "保持屏幕常亮"), keepAwake, save); MemoSwitch(displayAppLabel(locale, "Start at boot", "开机启动"), boot, save) }
    }
}

/**
 * The English label takes ": " and the Chinese label takes a full-width colon. The value is
 * appended as text, so MemoDetail(locale, "City", "城市", "Paris") shows "City: Paris" in English.
 */
@Composable
private fun MemoDetail(locale: String, english: String, chinese: String, value: Any) = Text(displayAppLabel(locale, "$english: ", "$chinese：") + value, color = ink)

/**
 * Gives minute precision with no seconds or zone. It falls back to the localized "Never" when
 * there is no sync or it has no syncedAt.
 */
internal fun memoLastSync(sync: MemoSync?, locale: String) = sync?.syncedAt?.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) ?: displayAppLabel(locale, "Never", "从未")

/**
 * MemoDisplayPower.perform carries out these actions and MemoPowerActionLabel names them.
 */
enum class DisplayPowerAction { FactoryReset, ResetApp }

/**
 * factoryReset mirrors whether this package is the device owner, as computed in
 * MemoDisplayPower.capabilities.
 */
data class MemoPowerCapabilities(val factoryReset: Boolean)

data class MemoSystemInformation(val model: String, val android: String, val appVersion: String)

internal class MemoDisplayPower(private val activity: MainActivity) {
    /**
     * Looks up DevicePolicyManager on every access. The !! throws NullPointerException if the
     * service is unavailable.
     */
    private val policy get() = activity.getSystemService(DevicePolicyManager::class.java)!!
    fun capabilities() = MemoPowerCapabilities(policy.isDeviceOwnerApp(activity.packageName))
    /**
     * FactoryReset calls wipeData with no extra flags. Every other action, which is only ResetApp,
     * clears the app's settings instead.
     */
    fun perform(action: DisplayPowerAction) = if (action == DisplayPowerAction.FactoryReset) policy.wipeData(0) else {
        val prefs = activity.getSharedPreferences("memo", Context.MODE_PRIVATE)
        // SharedPreferences applies clear() before the puts at commit, whatever the call order, so
        // only "server" survives. Its value is read before the commit. A null server makes
        // putString remove the key. commit() is synchronous, so the cleared values are on disk
        // before recreate runs.
        prefs.edit().clear().putString("server", prefs.getString("server", null)).commit()
        // Recreating the activity makes the UI read the reset preferences from scratch.
        activity.recreate()
    }
}

@Composable
internal fun MemoPowerActionLabel(action: DisplayPowerAction, locale: String) =
    Text(if (action == DisplayPowerAction.FactoryReset) displayAppLabel(locale, "Factory reset", "恢复出厂设置") else displayAppLabel(locale, "Reset app", "重置应用"))

@Composable
internal fun MemoDeviceDetails(activity: MainActivity, locale: String, systemInformation: State<MemoSystemInformation?>) {
    // Nothing is shown until systemInformation holds a value.
    systemInformation.value?.let { MemoDetail(locale, "Model", "型号", it.model); MemoDetail(locale, "Android version", "Android 版本", it.android); MemoDetail(locale, "App version", "应用版本", it.appVersion) }
}

/**
 * The label names the action the toggle would take next: "Hide" while expanded is true, "Show"
 * otherwise.
 */
@Composable
internal fun MemoDetailsToggleLabel(expanded: MutableState<Boolean>, locale: String) =
    Text(if (expanded.value) displayAppLabel(locale, "Hide diagnostics", "隐藏诊断信息") else displayAppLabel(locale, "Show diagnostics", "显示诊断信息"))

@Composable
internal fun MemoDeviceDiagnostics(activity: MainActivity, locale: String, systemInformation: State<MemoSystemInformation?>, manifest: MutableState<MemoSync?>) {
    // Shows 0 when there is no manifest or it has no memos list.
    MemoDetail(locale, "Memos", "备忘数", manifest.value?.memos?.size ?: 0)
    MemoDetail(locale, "Last sync", "上次同步", memoLastSync(manifest.value, locale))
    // usableSpace is the space on the files directory's volume that this app can use. Formatter
    // turns it into a localized size string such as "1.2 GB".
    MemoDetail(locale, "Free storage", "可用空间", Formatter.formatFileSize(activity, activity.filesDir.usableSpace))
}
