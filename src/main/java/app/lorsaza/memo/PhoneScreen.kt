/*
 * The phone controller: the account's rooms, the rename dialog holding PhoneRenameRoomModal, and
 * the small dialogs and rows that the modal opens and uses.
 */
package app.lorsaza.memo

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemoDisplay(@SerialName("") val id: String, val name: String, val timeZone: String, val role: String? = null)

@Serializable
data class MemoProviders(val commercialOperations: Boolean = false, val screenReplacement: Boolean = false)

fun tr(english: String, chinese: String): String = TODO("issue 8")

fun CoroutineScope.act(busy: MutableState<Boolean>, error: MutableState<String?>, action: suspend () -> Unit): Unit = TODO("issue 8")

fun providerSetupAction(client: MemoClient, providers: MutableState<MemoProviders>, loaded: MutableState<Boolean>, failed: MutableState<Boolean>): suspend () -> Unit = TODO("issue 8")

@Composable
fun MemoRoomNameChoices(selectedName: String, onNameSelected: (String) -> Unit, enabled: Boolean) {
    TODO("issue 8")
}

@Composable
fun PhoneSettingRow(title: String, icon: Int, subtitle: String, onClick: () -> Unit) {
    TODO("issue 8")
}

@Composable
fun PhoneDeviceTimeComparison(roomTime: String, localTime: String, offsetDetail: String?) {
    TODO("issue 8")
}

fun memoDateLabel(isoDateTime: String, dateOnly: Boolean): String = TODO("issue 8")

/** The phone's start screen. */
@Composable
internal fun PhoneScreen(prefs: SharedPreferences, client: MemoClient) {
    TODO("issue 8")
}
