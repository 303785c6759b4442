/*
 * Renders a button whose click validates the typed name and URL and, if they pass, appends a
 * custom media source and saves it. The inputs, the error text and the adding flag are all states
 * owned by the caller. On failure the handler writes a message into error; on success it saves,
 * clears adding and empties both inputs.
 */
package cn.belnevex.suibo.vod

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.net.URI
import java.util.UUID

@Composable
internal fun SettingsAddSourceButton(
    sources: MutableState<List<MediaSource>>,
    store: MediaStore,
    onSourcesChanged: () -> Unit,
    sourceUrl: MutableState<String>,
    sourceName: MutableState<String>,
    error: MutableState<String>,
    adding: MutableState<Boolean>
) {
    val addSource = remember(sources, store, onSourcesChanged) {
        {
            // A malformed address makes the URI constructor throw; runCatching turns that into
            // null so the URL branch below rejects it.
            val parsedSourceUrl = runCatching {
                URI(settingsPageSourceUrl(sourceUrl).trim())
            }.getOrNull()

            // Checks run in order and only the first failing one reports, so a blank name is
            // caught before the URL is looked at.
            when {
                settingsPageSourceName(sourceName).isBlank() ->
                    settingsPageSetError(error, "请填写名称")

                // Only plain http(s) addresses with a host, no credentials and no fragment
                parsedSourceUrl == null ||
                    parsedSourceUrl.scheme !in listOf("http", "https") ||
                    parsedSourceUrl.host.isNullOrBlank() ||
                    parsedSourceUrl.userInfo != null ||
                    parsedSourceUrl.fragment != null ->
                    settingsPageSetError(error, "请填写有效的 HTTP(S) 接口地址")

                settingsPageSources(sources).size >= 24 ->
                    settingsPageSetError(error, "最多保留 24 个片源")

                settingsPageSources(sources).any {
                    it.url == settingsPageSourceUrl(sourceUrl).trim()
                } -> settingsPageSetError(error, "这个片源已经添加")

                else -> {
                    // The new entry goes at the end of the list with a random id made of custom_
                    // followed by a UUID.
                    val customSources = settingsPageSources(sources) + MediaSource(
                        id = "custom_${UUID.randomUUID()}",
                        name = settingsPageSourceName(sourceName).trim(),
                        url = settingsPageSourceUrl(sourceUrl).trim()
                    )
                    settingsPageSaveSources(
                        store = store,
                        onSourcesChanged = onSourcesChanged,
                        sources = sources,
                        error = error,
                        customSources = customSources
                    )
                    settingsPageSetAdding(adding, false)
                    settingsPageSetSourceName(sourceName, "")
                    settingsPageSetSourceUrl(sourceUrl, "")
                }
            }
        }
    }

    TextButton(
        onClick = addSource
    ) { addSourceLabel() }
}
