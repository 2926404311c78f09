/*
 * Renders the phone modal for renaming a room and, depending on the room's role and provider
 * flags, for retrying provider setup, starting a screen replacement or changing the screen's time
 * zone. All of its state lives in MutableState holders passed in by the caller, so every edit or
 * tap writes straight back to the caller's state. Below the controls it compares the room's clock
 * with the phone's clock.
 */
package app.lorsaza.memo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope

/**
 * The busy flag turns off every control and is checked again inside each click handler, so taps
 * are ignored while an action is running.
 */
@Composable
internal fun PhoneRenameRoomModal(
    device: MemoDisplay,
    scope: CoroutineScope,
    client: MemoClient,
    accountBinding: String?,
    roomName: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    providerConfigFailed: MutableState<Boolean>,
    providers: MutableState<MemoProviders>,
    providerConfigLoaded: MutableState<Boolean>,
    roomEditor: MutableState<MemoDisplay?>,
    replacementRoom: MutableState<MemoDisplay?>,
    timeZoneRoomId: MutableState<String?>,
) {

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.heightIn(max = 350.dp).verticalScroll(rememberScrollState()),
    ) {
        // Input is cut to 60 characters, and any typing clears the current error so an old message
        // doesn't stay on screen.
        OutlinedTextField(
            value = roomName.value,
            onValueChange = { roomName.value = it.take(60); error.value = null },
            enabled = !busy.value,
            label = { Text(tr("Room name", "房间名称")) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // Picking a preset name replaces the typed name and clears the error, just as typing does.
        MemoRoomNameChoices(
            selectedName = roomName.value,
            onNameSelected = { roomName.value = it; error.value = null },
            enabled = !busy.value,
        )
        // Provider setup and screen replacement are hidden for rooms whose role is exactly
        // "editor".
        if (device.role != "editor") {
            // The retry button appears only after provider setup has failed, and the loading text
            // appears only before it has loaded. The handler is remembered on scope and client, so
            // it is rebuilt only when one of them changes.
            if (providerConfigFailed.value) TextButton(onClick = remember(scope, client) {
                {
                    scope.act(
                        busy,
                        error,
                        providerSetupAction(client, providers, providerConfigLoaded, providerConfigFailed)
                    )
                }
            }, enabled = !busy.value) { Text(tr("Retry connection", "重新连接")) }
            else if (!providerConfigLoaded.value) Text(tr("Loading…", "正在加载…"), color = secondaryInk)
            // Replacement needs commercial operations and a non-null account binding, plus either
            // general screenReplacement or a replacement the client already has for this account
            // and device.
            if (providers.value.commercialOperations && accountBinding != null && (providers.value.screenReplacement || client.hasReplacement(accountBinding, device.id))) {
                PhoneSettingRow(
                    tr("Replace screen", "更换屏幕"),
                    R.drawable.memo_proto_transfer,
                    tr("Set up a new screen for this room.", "为此房间设置新屏幕。"),
                    onClick = remember(device) {
                        {
                            if (!busy.value) {
                                // roomEditor is cleared before replacementRoom is set, so the two
                                // never both point at a room.
                                roomEditor.value = null
                                replacementRoom.value = device
                            }
                        }
                    },
                )
            }
        }
        // Both clocks are built from one Instant, so they show the same moment. ZoneId.of throws
        // if device.timeZone is not a valid zone ID.
        val deviceNow = Instant.now()
        val remoteZone = deviceNow.atZone(ZoneId.of(device.timeZone))
        val localZone = deviceNow.atZone(ZoneId.systemDefault())
        val roomTime = memoDateLabel(remoteZone.toLocalDateTime().toString(), false)
        val localTime = memoDateLabel(localZone.toLocalDateTime().toString(), false)
        PhoneDeviceTimeComparison(
            roomTime = "$roomTime\n${device.timeZone}",
            localTime = "$localTime\n${ZoneId.systemDefault().id}",
            offsetDetail = remoteZone.offset.takeIf { it != localZone.offset }?.let {
                "${tr("UTC offsets", "UTC 时差")} · ${it.id} / ${localZone.offset.id}"
            },
        )
        // The time zone row appears only when commercial operations are on.
        if (providers.value.commercialOperations) Box(contentAlignment = Alignment.TopStart, modifier = Modifier.padding(vertical = 6.dp)) {
            PhoneSettingRow(tr("Screen time zone", "屏幕时区"), R.drawable.memo_proto_language, device.timeZone, onClick = remember(timeZoneRoomId, device) {
                {
                    if (!busy.value) {
                        roomEditor.value = null
                        timeZoneRoomId.value = device.id
                    }
                }
            })
        }
        // Any error, whether from an action or from the text handlers, is shown at the bottom of
        // the modal.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

}
