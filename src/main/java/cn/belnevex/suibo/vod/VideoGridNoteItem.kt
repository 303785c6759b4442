/*
 * Renders one fixed note string as a small 12 sp text line in a lazy grid cell, using the theme's
 * muted onSurfaceVariant color.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Small note line shown as a grid item above the videos. */
internal class VideoGridNoteItem(private val note: String) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // The 4 dp bottom padding separates the note from whatever is laid out below it.
        Text(
            note,
            Modifier.padding(bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}
