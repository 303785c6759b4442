/*
 * Adds a remove entry to a dropdown menu. Clicking it closes the menu by clearing the shared open
 * flag, then calls the removal callback.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ResumeHeroMenuItem(
    menuOpen: MutableState<Boolean>,
    onRemove: () -> Unit,
) {
    DropdownMenuItem(
        text = { MenuRemoveLabel() },
        onClick = {
            menuOpen.value = false
            onRemove()
        },
    )
}
