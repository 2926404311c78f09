// The phone screen: the account's rooms and the dialogs that edit them.
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class MemoDisplay(@SerialName("") val id: String, val name: String, val timeZone: String, val role: String? = null, val version: Int = 0)

/**
 * Missing flags decode as false, so an empty object means no optional providers.
 */
@Serializable
data class MemoProviders(val commercialOperations: Boolean = false, val screenReplacement: Boolean = false)

/**
 * Chooses the label from the system default locale, not from a locale passed in by a screen.
 */
fun tr(english: String, chinese: String) = displayAppLabel(Locale.getDefault().toLanguageTag(), english, chinese)

/**
 * Runs at most one action at a time: a call made while busy is silently dropped. busy is set
 * before launch, so a second tap in the same frame is refused too. A failure stores only its
 * message. busy is cleared after either outcome. A success does not clear an earlier error.
 */
fun CoroutineScope.act(busy: MutableState<Boolean>, error: MutableState<String?>, action: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    launch { runCatching { action() }.onFailure { error.value = it.message }; busy.value = false }
}

/**
 * On failure it sets failed and then rethrows through getOrThrow, so act still records the
 * message. loaded is set and failed is reset only after a successful decode.
 */
fun providerSetupAction(client: MemoClient, providers: MutableState<MemoProviders>, loaded: MutableState<Boolean>, failed: MutableState<Boolean>): suspend () -> Unit = {
    runCatching { providers.value = client.json.decodeFromJsonElement(MemoProviders.serializer(), client.request("providers")) }.onFailure { failed.value = true }.getOrThrow()
    loaded.value = true; failed.value = false
}

/**
 * A chip is selected when its localized text equals selectedName, so a custom room name selects no
 * chip.
 */
@Composable
fun MemoRoomNameChoices(selectedName: String, onNameSelected: (String) -> Unit, enabled: Boolean) = Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
    listOf(tr("Kitchen", "厨房"), tr("Living room", "客厅"), tr("Bedroom", "卧室"), tr("Office", "办公室")).forEach { FilterChip(it == selectedName, { onNameSelected(it) }, { Text(it) }, enabled = enabled) }
}

/**
 * The whole row is clickable. Color.Unspecified keeps the icon's own colors instead of tinting it.
 */
@Composable
fun PhoneSettingRow(title: String, icon: Int, subtitle: String, onClick: () -> Unit) =
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(8.dp), Arrangement.spacedBy(12.dp)) {
        Icon(painterResource(icon), null, tint = Color.Unspecified)
        Column { Text(title, color = ink); Text(subtitle, color = secondaryInk) }
    }

@Composable
fun PhoneDeviceTimeComparison(roomTime: String, localTime: String, offsetDetail: String?) = Column {
    Row {
        listOf(tr("Room", "房间") to roomTime, tr("This phone", "本机") to localTime).forEach { Column(Modifier.weight(1f)) { Text(it.first, color = secondaryInk); Text(it.second, color = ink) } }
    }
    offsetDetail?.let { Text(it, color = secondaryInk) }
}

/**
 * Takes an ISO local date-time without an offset. A string with an offset makes
 * LocalDateTime.parse throw. dateOnly drops the time, and month names follow the default locale.
 */
fun memoDateLabel(isoDateTime: String, dateOnly: Boolean): String = LocalDateTime.parse(isoDateTime).format(DateTimeFormatter.ofPattern(if (dateOnly) "MMM d" else "MMM d, HH:mm"))

/**
 * The initial value is used only on the first composition. Later calls return the same remembered
 * state.
 */
@Composable
internal fun <T> held(value: T) = remember { mutableStateOf(value) }

/**
 * Tapping outside or pressing Cancel sets the state to null. That removes the dialog, because
 * callers show it only while the state is non-null.
 */
@Composable
private fun <T> PhoneDialog(state: MutableState<T?>, confirm: @Composable () -> Unit, text: @Composable () -> Unit) =
    AlertDialog({ state.value = null }, confirm, Modifier.width(300.dp), dismissButton = { TextButton({ state.value = null }) { Text(tr("Cancel", "取消")) } }, text = text)

@Composable
internal fun PhoneScreen(prefs: SharedPreferences, client: MemoClient) {
    val scope = rememberCoroutineScope()
    val rooms = held(emptyList<MemoDisplay>()); val roomName = held(""); val busy = held(false); val error = held<String?>(null); val failed = held(false)
    val providers = held(MemoProviders()); val loaded = held(false); val roomEditor = held<MemoDisplay?>(null); val replacementRoom = held<MemoDisplay?>(null)
    val timeZoneRoomId = held<String?>(null); val zoneSearch = held("")
    // Read from the preferences on every composition. The replacement action requires it to be
    // present.
    val account = prefs.getString("account", null)
    // Replaces the whole room list with the server's current list.
    suspend fun load() { rooms.value = client.json.decodeFromJsonElement(ListSerializer(MemoDisplay.serializer()), client.request("devices")) }
    // Sends one field plus the room's last known version. The finally block reloads the rooms
    // whether or not the PATCH succeeded, so a retry after a version conflict uses the fresh
    // version. done() runs only on success, because an exception skips it and act records the
    // message. first throws if the id is no longer listed, and act records that too.
    fun patch(id: String, key: String, value: String, done: () -> Unit) = scope.act(busy, error) {
        try { client.request("devices/$id", "PATCH", JsonObject(mapOf(key to JsonPrimitive(value), "version" to JsonPrimitive(rooms.value.first { it.id == id }.version)))) } finally { load() }
        done()
    }
    // Runs once when the screen enters composition. A failed room load is recorded but does not
    // stop the provider setup that follows.
    LaunchedEffect(Unit) { runCatching { load() }.onFailure { error.value = it.message }; scope.act(busy, error, providerSetupAction(client, providers, loaded, failed)) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(tr("Rooms", "房间"), color = ink)
        // Tapping a room seeds roomName with its current name before opening the editor.
        rooms.value.forEach { PhoneSettingRow(it.name, R.drawable.memo_tab_device, it.timeZone) { roomName.value = it.name; roomEditor.value = it } }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    roomEditor.value?.let { room ->
        PhoneDialog(roomEditor, { TextButton({ patch(room.id, "name", roomName.value) { roomEditor.value = null } }) { Text(tr("Save", "保存")) } }) {
            PhoneRenameRoomModal(room, scope, client, account, roomName, busy, error, failed, providers, loaded, roomEditor, replacementRoom, timeZoneRoomId)
        }
    }
    // This dialog has no confirm action. Tapping a zone saves it directly.
    timeZoneRoomId.value?.let { id ->
        PhoneDialog(timeZoneRoomId, {}) {
            Column {
                OutlinedTextField(zoneSearch.value, { zoneSearch.value = it }, label = { Text(tr("Search time zones", "搜索时区")) }, singleLine = true)
                // Nothing is listed until the query is non-blank. Spaces become underscores and
                // matching ignores case, so "new york" matches "America/New_York". Results are
                // sorted and cut to eight.
                ZoneId.getAvailableZoneIds().filter { zoneSearch.value.isNotBlank() && it.contains(zoneSearch.value.replace(' ', '_'), true) }.sorted().take(8).forEach { zone ->
                    TextButton({ patch(id, "timeZone", zone) { timeZoneRoomId.value = null; roomEditor.value = rooms.value.first { it.id == id } } }) { Text(zone) }
                }
            }
        }
    }
    replacementRoom.value?.let { room ->
        PhoneDialog(replacementRoom, {
            // The account/room pair is added to client.replacements only after the POST succeeds.
            // If no account is stored, account!! throws and act records the error. The dialog
            // stays open on any failure.
            TextButton({ scope.act(busy, error) { client.request("devices/${room.id}/replacement", "POST"); client.replacements += account!! to room.id; replacementRoom.value = null } }) {
                Text(tr("Replace", "更换"))
            }
        }) { Text(tr("Replace the screen of ${room.name}?", "更换${room.name}的屏幕？")) }
    }
}
