/*
 * Returns a row-scoped composable that labels the sort order, reading the state inside the lambda
 * so the label recomposes when it flips.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun newestFirstLabel(
    newestProgrammesFirstState: MutableState<Boolean>
): @Composable RowScope.() -> Unit = {
    Text(if (newestProgrammesFirstState.value) "最近更新 ↓" else "相关度")
}
