/*
 * Full-width text button in a lazy grid item that calls onShowAll when pressed; the caller decides
 * what showing all does.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyGridItemScope.VideoGridShowAllButton(onShowAll: () -> Unit) {
    TextButton(
        onClick = onShowAll,
        modifier = Modifier.fillMaxWidth()
    ) { showAllLabel() }
}

@Composable
private fun showAllLabel() = Text("查看全部")
