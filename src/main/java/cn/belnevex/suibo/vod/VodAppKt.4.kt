/*
 * Renders the video-on-demand settings screen: theme choice, the live toggle, the CMS subscription
 * address and the editable list of media sources. SettingsPage keeps a local copy of the source
 * list from MediaStore and reloads it whenever sourceRevision changes. Subscription refresh and
 * removal go through CmsSubscriptions and then re-read the store. Every change is reported upward
 * through onSourcesChanged so the caller can bump the revision. Local dialogs for adding a source,
 * confirming removal and showing the licence are driven by boolean state flags.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.belnevex.suibo.LocalUpdateController
import cn.belnevex.suibo.update.AppUpdateSection
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Shared serif family used for the section headings only.
 */
private val Serif: GenericFontFamily = FontFamily.Serif

@Composable
private fun SettingsPage(
    store: MediaStore,
    theme: String,
    enabled: Boolean,
    sourceRevision: Int,
    onEnabledChange: (Boolean) -> Unit,
    onThemeChange: (String) -> Unit,
    onSourcesChanged: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on sourceRevision, so any unsaved local view is replaced by a fresh read from the
    // store when the caller bumps the revision.
    var sources by remember(sourceRevision) { mutableStateOf(store.sources()) }
    // Created once per composition of this page and reused by the refresh, remove and status reads
    // below.
    val subscriptions = remember { CmsSubscriptions(context) }
    val scope = rememberCoroutineScope()
    // Starts from the stored address, so a user who has never subscribed sees an empty field.
    var url by remember { mutableStateOf(subscriptions.address()) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var confirmRemove by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var sourceName by remember { mutableStateOf("") }
    var sourceUrl by remember { mutableStateOf("") }
    // Shared by the list and the add dialog, so a validation or save error shows in both places
    // until it is cleared.
    var error by remember { mutableStateOf("") }
    var showLicense by remember { mutableStateOf(false) }

    // The local list, the parent notification and the error reset happen only when the store
    // reports success. On failure the old list stays, so a toggled switch reverts on the next
    // recomposition.
    fun saveSources(next: List<MediaSource>) {
        if (store.saveSources(next)) {
            sources = next
            onSourcesChanged()
            error = ""
        } else {
            error = "保存失败，重复内容存储空间不足"
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 22.dp)) {
        Text(text = "外观", fontSize = 22.sp, fontFamily = Serif)
        Row(
            modifier = Modifier.padding(top = 10.dp, bottom = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip sends the key ("auto", "light", "dark"), not the visible label, so
            // onThemeChange receives one of those three strings.
            listOf("auto" to "自动", "light" to "浅色", "dark" to "深色").forEach { (value, label) ->
                FilterChip(selected = theme == value, onClick = {
                    onThemeChange(value)
                }, label = {
                    Text(text = label)
                })
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 22.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "开启直播", modifier = Modifier.weight(1f), fontSize = 18.sp)
            Switch(checked = enabled, onCheckedChange = onEnabledChange)
        }
        Text(text = "片源订阅", fontSize = 22.sp, fontFamily = Serif)
        Text(
            text = "影视仓 / TVBox 单仓或多仓 · 仅导入 HTTPS 苹果 CMS。每天打开时检查更新，失败保留上次结果。",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        OutlinedTextField(
            value = url,
            onValueChange = {
                url = it.take(2048)
                message = ""
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            enabled = !busy,
            label = { Text(text = "订阅地址") },
            singleLine = true
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                scope.launch {
                    // While busy, the address field, the delete button and the restore-default
                    // button are disabled, which keeps a second refresh from starting.
                    busy = true
                    message = ""
                    // On success the field is overwritten with whatever address the subscription
                    // object stored, which can differ from the typed text. The sources are read
                    // before onSourcesChanged so the local list matches the store.
                    if (subscriptions.refresh(url.trim())) {
                        url = subscriptions.address()
                        val updated = store.sources()
                        onSourcesChanged()
                        sources = updated
                    } else {
                        message = "刷新失败，网络或订阅不可用"
                    }
                    busy = false
                }
            }, enabled = !busy && url.isNotBlank()) {
                // The label depends on state: a running refresh shows progress. A trimmed field
                // equal to the stored address means a plain refresh. Any other text means the new
                // address will be saved first.
                Text(
                    text = if (busy) "更新中…"
                    else if (url.trim() == subscriptions.address()) "立即刷新"
                    else "保存并更新"
                )
            }
            // Delete is offered only when an address is actually stored, not merely typed.
            if (subscriptions.address().isNotBlank()) {
                TextButton(onClick = { confirmRemove = true }, enabled = !busy) { Text(text = "删除") }
            }
        }
        if (confirmRemove) {
            // Removal takes effect only after confirmation. The field then shows whatever address
            // remains stored afterwards, and the source list is reloaded for the same reason as
            // after a refresh.
            AlertDialog(
                onDismissRequest = { confirmRemove = false },
                confirmButton = {
                    TextButton(onClick = {
                        subscriptions.remove()
                        val updated = store.sources()
                        onSourcesChanged()
                        sources = updated
                        url = subscriptions.address()
                        message = "订阅已删除"
                        confirmRemove = false
                    }) { Text(text = "删除") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmRemove = false }) { Text(text = "取消") }
                },
                title = { Text(text = "删除订阅") },
                text = { Text(text = "删除订阅？") }
            )
        }
        if (message.isNotEmpty()) Text(text = message, fontSize = 13.sp)
        val lastUpdated = subscriptions.lastUpdated()
        // A value of 0 or less means no successful update has been recorded, so the line is
        // hidden. Otherwise the time is shown as month-day hour:minute.
        if (lastUpdated > 0L) {
            Text(
                text = "上次更新 " + SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(lastUpdated)),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Only fills the field with the default address. Nothing is fetched until the user presses
        // the save-and-update button, as the message says.
        if (url != "https://subscription.example/cms.json") {
            TextButton(onClick = {
                url = "https://subscription.example/cms.json"
                message = "点击保存并更新以恢复默认订阅"
            }, enabled = !busy) { Text(text = "恢复默认") }
        }
        // The first part is chosen from the stored address, not the field. For example, a
        // non-default subscription with a count of 3 and five sources reads as the subscription
        // label with 3, then "共 5/24 个片源". The 24 appears only in this text.
        Text(
            text = (if (subscriptions.address() == "https://subscription.example/cms.json") "随播默认订阅"
            else "订阅源 " + subscriptions.count()) + " · 共 " + sources.size + "/24 个片源",
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "片源", modifier = Modifier.weight(1f), fontSize = 22.sp, fontFamily = Serif)
            TextButton(onClick = { adding = true }) { Text(text = "添加") }
        }
        sources.forEach { source ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Sources whose id starts with "sub_" get a subscription prefix so they can be
                    // told apart from built-in and custom ones.
                    Text(
                        text = if (source.id.startsWith("sub_")) "订阅 · " + source.name else source.name,
                        modifier = Modifier.weight(1f),
                        fontSize = 16.sp
                    )
                    // Only ids with the "custom_" prefix, which the add dialog creates, can be
                    // deleted here. Other sources can only be switched off.
                    if (source.id.startsWith("custom_")) {
                        TextButton(onClick = {
                            saveSources(sources.filter { it.id != source.id })
                        }) { Text(text = "删除") }
                    }
                    // Toggling rebuilds the whole list with one copied entry and saves it, so each
                    // flip is persisted at once through saveSources.
                    Switch(checked = source.enabled, onCheckedChange = { checked ->
                        saveSources(sources.map { current ->
                            if (current.id == source.id) current.copy(enabled = checked) else current
                        })
                    })
                }
                Text(
                    text = runCatching { URI(source.url).host }.getOrNull() ?: "",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        if (error.isNotBlank()) Text(text = error, color = MaterialTheme.colorScheme.error)
        Spacer(modifier = Modifier.height(24.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(20.dp))
        // Takes its controller from the composition local, so the screen needs
        // LocalUpdateController to be provided above it.
        AppUpdateSection(LocalUpdateController.current)
        Text(
            text = "开源许可 · AGPL-3.0",
            modifier = Modifier.clickable { showLicense = true }.padding(top = 10.dp, bottom = 10.dp),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(16.dp))
    }
    if (showLicense) {
        AlertDialog(
            onDismissRequest = { showLicense = false },
            confirmButton = {
                TextButton(onClick = { showLicense = false }) { Text(text = "关闭") }
            },
            title = { Text(text = "开源许可") },
            text = {
                // Falls back to the licence name when the bundled texts cannot be read.
                val text = remember {
                    // Runs each time the dialog opens, because the remembered value leaves
                    // composition with the dialog. The notice comes first, followed by a blank
                    // line and then the licence text.
                    runCatching {
                        val notice = context.assets.open("licenses/NOTICE.txt").bufferedReader().use { it.readText() }
                        val license = context.assets.open("licenses/AGPL-3.0.txt").bufferedReader().use { it.readText() }
                        notice + "\n\n" + license
                    }.getOrDefault("AGPL-3.0-or-later")
                }
                Text(
                    text = text,
                    modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    fontSize = 12.sp
                )
            }
        )
    }
    if (adding) {
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(onClick = {
                    val name = sourceName.trim()
                    val address = sourceUrl.trim()
                    if (name.isBlank() || address.isBlank()) {
                        // Both fields are checked after trimming, so whitespace-only input is
                        // rejected and the dialog stays open.
                        error = "请填写名称和地址"
                    } else {
                        // The millisecond timestamp gives the id its "custom_" prefix, which is
                        // what later allows deletion from the list.
                        saveSources(
                            sources + MediaSource(
                                id = "custom_" + System.currentTimeMillis(),
                                name = name,
                                url = address,
                                enabled = true
                            )
                        )
                        // saveSources writes error synchronously, so reading it here tells whether
                        // the save succeeded. Only then are the fields cleared and the dialog
                        // closed. On failure the dialog stays open and shows the message.
                        if (error.isBlank()) {
                            sourceUrl = ""
                            sourceName = ""
                            adding = false
                        }
                    }
                }) { Text(text = "确定") }
            },
            dismissButton = {
                TextButton(onClick = {
                    adding = false
                    error = ""
                }) { Text(text = "取消") }
            },
            title = { Text(text = "添加片源") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Names are capped at 30 characters as the user types.
                    OutlinedTextField(
                        value = sourceName,
                        onValueChange = { sourceName = it.take(30) },
                        label = { Text(text = "名称") },
                        singleLine = true
                    )
                    // Addresses are capped at 1000 characters. The field allows up to three
                    // visible lines so a long address stays readable.
                    OutlinedTextField(
                        value = sourceUrl,
                        onValueChange = { sourceUrl = it.take(1000) },
                        label = { Text(text = "地址") },
                        placeholder = { Text(text = "https://") },
                        maxLines = 3
                    )
                    if (error.isNotBlank()) {
                        Text(text = error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                    }
                }
            }
        )
    }
}
