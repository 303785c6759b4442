/*
 * Shows a short note line inside a lazy grid item in small 12sp text, using the theme's
 * onSurfaceVariant colour, with 4dp of space below it.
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

@Composable
internal fun LazyGridItemScope.VideoGridNoteText(note: String) {
    Text(
        text = note,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        modifier = Modifier.padding(bottom = 4.dp)
    )
}
