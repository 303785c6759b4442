/*
 * Renders the in-app update panel in Compose from an UpdateController's observable state and sends
 * user actions back to it. Reading controller.state recomposes the panel whenever the checking,
 * downloading, cancelling or installing flags change. Its buttons call check, cancelDownload,
 * download and install. Download and install both pass through one confirmation dialog kept in
 * local state: a button stores the pending UpdateInfo, and the dialog picks its action by whether
 * a ready download exists at the time it is shown.
 */
package cn.belnevex.suibo.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.belnevex.suibo.R

@Composable
fun AppUpdateSection(
    controller: UpdateController,
    modifier: Modifier = Modifier,
) {
    // A delegated read, so every change to the controller's state recomposes this panel.
    val state by controller.state
    val context = LocalContext.current
    // The update awaiting confirmation. While it is non-null the dialog below is shown, and every
    // dialog button sets it back to null.
    var confirm by remember { mutableStateOf<UpdateInfo?>(null) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(
            onClick = {
                runCatching {
                    // runCatching keeps the screen from crashing when no activity can handle the
                    // view intent.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example")))
                }
            },
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            Text(stringResource(R.string.app_download_page))
        }
        // Checking is blocked while a check, download or install is already running.
        OutlinedButton(
            onClick = { controller.check(true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.checking && !state.downloading && !state.installing,
        ) {
            Text(if (state.checking) "检查中…" else "检查更新")
        }
        // A controller message takes priority. Otherwise a found update gives a default notice,
        // and with neither no notice is shown.
        val notice = state.message ?: if (state.available != null) {
            "发现新版本"
        } else {
            null
        }
        notice?.let {
            Text(
                text = it,
                color = if (it.contains("失败") || it.contains("校验")) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        state.available?.let {
            Text("随播 ${it.versionName}", style = MaterialTheme.typography.bodyMedium)
            // Release notes are shown only when they contain non-whitespace text.
            if (it.notes.isNotBlank()) {
                Text(it.notes, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(8.dp))
        if (state.downloading) {
            // This is the fraction of bytes received, e.g. 512 of 2048 gives 0.25. A zero or
            // negative total stays at 0 instead of dividing by it, and coerceIn clamps any
            // overshoot past the total to 1.
            val progress = if (state.total > 0L) {
                state.received.toFloat() / state.total.toFloat()
            } else {
                0f
            }
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
            // Integer division truncates, so 1536 bytes shows as 1 KB.
            Text(
                "正在下载 ${state.received / 1024} / ${state.total / 1024} KB",
                style = MaterialTheme.typography.bodySmall,
            )
            // The button is disabled after the first tap until the controller clears its
            // cancelling flag.
            TextButton(
                onClick = controller::cancelDownload,
                enabled = !state.cancelling,
            ) {
                Text(if (state.cancelling) "正在取消…" else "取消下载")
            }
        } else {
            // A ready download takes precedence over a merely available one, so the button offers
            // installation rather than another download.
            if (state.ready != null) {
                Button(
                    onClick = { confirm = state.available },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.installing,
                ) {
                    Text(
                        if (state.installing) {
                            "正在准备安装…"
                        } else {
                            "确认安装 ${state.available?.versionName ?: "更新"}"
                        },
                    )
                }
            } else if (state.available != null) {
                // This branch is entered only when available is non-null.
                val update = state.available!!
                // On devices below the update's minimum SDK level, the button stays disabled and
                // its label changes.
                val supportedSdk = Build.VERSION.SDK_INT >= update.minSdk
                Button(
                    onClick = { confirm = state.available },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = supportedSdk,
                ) {
                    Text(
                        if (supportedSdk) {
                            "下载 ${update.versionName} 更新"
                        } else {
                            "暂不支持当前 Android 系统"
                        },
                    )
                }
            }
        }
    }

    // The dialog installs or downloads based on whether a ready download exists when it composes,
    // not on which button opened it.
    confirm?.let { info ->
        val installing = state.ready != null
        // Dismissing or choosing later only clears confirm. The confirm button clears it first,
        // then calls install if a download is ready, or otherwise download with the stored info.
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(if (installing) "安装更新？" else "下载更新？") },
            text = {
                Text(
                    "随播 ${info.versionName}\n${info.notes}\n" + if (installing) {
                        "安装前会再次校验签名。如需安装授权，将先打开系统设置；返回后再确认安装。"
                    } else {
                        "下载完成后仍会由 Android 系统显示最终安装确认。"
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = null
                        if (installing) controller.install() else controller.download(info)
                    },
                ) { Text(if (installing) "安装" else "下载") }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(stringResource(R.string.update_later)) } },
        )
    }
}
