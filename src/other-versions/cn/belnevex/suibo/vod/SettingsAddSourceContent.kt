/*
 * Runs when the button is clicked and checks the name and URL held in Compose state owned by the
 * caller. If a check fails, it writes a message into the error state. Otherwise it appends a
 * MediaSource with a random custom_ id and saves the list through saveSettingsPageSources. The
 * form is cleared only on success, so a failed check keeps the entered text.
 */
package cn.belnevex.suibo.vod

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.net.URI
import java.util.UUID

/** Button that validates the entered name and URL and appends a custom media source. */
internal class SettingsAddSourceContent(
    private val store: MediaStore,
    private val onSourcesChanged: () -> Unit,
    private val sourceUrlDelegate: MutableState<String>,
    private val sourceNameDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
    private val sourcesDelegate: MutableState<List<MediaSource>>,
    private val addingDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            val potential = runCatching { URI(sourceUrlDelegate.value.trim()) }.getOrNull()
            when {
                sourceNameDelegate.value.isBlank() -> errorDelegate.value = "请填写名称"
                potential == null || potential.scheme !in listOf("http", "https") || potential.host.isNullOrBlank() || potential.userInfo != null || potential.fragment != null -> errorDelegate.value = "请填写有效的 HTTP(S) 接口地址"
                sourcesDelegate.value.size >= 12 -> errorDelegate.value = "最多保留 12 个片源"
                // The trimmed input is compared exactly with the stored URLs, so a URL that
                // differs only in case or a trailing slash is treated as new.
                sourcesDelegate.value.any { it.url == sourceUrlDelegate.value.trim() } -> errorDelegate.value = "这个片源已经添加"
                else -> {
                    saveSettingsPageSources(
                        store,
                        onSourcesChanged,
                        sourcesDelegate,
                        errorDelegate,
                        sourcesDelegate.value + MediaSource(
                            "custom_${UUID.randomUUID()}",
                            sourceNameDelegate.value.trim(),
                            sourceUrlDelegate.value.trim(),
                        ),
                    )
                    addingDelegate.value = false
                    sourceNameDelegate.value = ""
                    sourceUrlDelegate.value = ""
                }
            }
        }) { Text("添加") }
    }
}
