/*
 * Shows the app's bottom navigation bar only while no detail page is open, loading or failed,
 * reading all three detail states on each recomposition. Its items depend on the live flag. A tap
 * writes the item's name into the shared section state and clears focus, so the section string
 * alone decides which item is highlighted.
 */
package cn.belnevex.suibo.vod

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

@Composable
internal fun VodAppBottomBar(
    scheme: ColorScheme,
    detail: MutableState<VideoDetail?>,
    detailLoading: MutableState<Boolean>,
    detailError: MutableState<String>,
    liveEnabled: MutableState<Boolean>,
    section: MutableState<String>,
    focus: FocusManager,
) {
    // The bottom bar is only shown while no detail page is open, loading or failed
    if (
        detail.value == null &&
        !detailLoading.value &&
        detailError.value.isBlank()
    ) {
        NavigationBar(
            containerColor = scheme.background,
            tonalElevation = 0.dp,
        ) {
            // With live enabled there are three items, otherwise two; each section name also
            // serves as the key passed to NavBarIcon and NavBarLabel.
            val bottomBarItems =
                if (liveEnabled.value) {
                    listOf("发现", "直播", "设置")
                } else {
                    listOf("发现", "设置")
                }
            // "发现" also counts as selected when the section is "最近播放", because that section has no
            // bar item of its own and would otherwise leave nothing highlighted.
            bottomBarItems.forEach { destination ->
                NavigationBarItem(
                    selected =
                        section.value == destination ||
                            (
                                destination == "发现" &&
                                    section.value == "最近播放"
                            ),
                    onClick = {
                        section.value = destination
                        focus.clearFocus()
                    },
                    icon = { NavBarIcon(destination) },
                    label = { NavBarLabel(destination) },
                    colors =
                        NavigationBarItemDefaults.colors(
                            indicatorColor = scheme.surfaceVariant,
                        ),
                )
            }
        }
    }
}
