/*
 * Labels the current sort order inside a row, re-reading the shared newest-first flag so the text
 * follows its changes.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.VodAppSortLabel(newestProgrammesFirst: MutableState<Boolean>) {
    Text(
        if (newestProgrammesFirst.value) "最近更新 ↓" else "相关度",
    )
}
