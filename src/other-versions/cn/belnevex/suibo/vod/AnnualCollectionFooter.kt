/*
 * Draws the grid footer from mutable states its owner passes in, so any write to loading,
 * exhausted, error or entries recomposes it. The button forwards those states, with the scope,
 * repository, year and nextStart, to loadMore and does no loading itself. Loading is checked
 * first, then a list that isn't exhausted, then the end note, and any error text is added below.
 */
package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Footer cell of the annual collection grid: shows a spinner while loading,
 * a load-more/retry button while more pages exist, or an end-of-list note.
 */
internal class AnnualCollectionFooter(
    private val loading: MutableState<Boolean>,
    private val exhausted: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: CatalogRepository,
    private val year: Int,
    private val nextStart: MutableIntState,
    private val entries: MutableState<List<VideoItem>>,
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Loading wins, so while it is true no button exists and the footer can't start a
            // second load.
            if (loading.value) {
                CircularProgressIndicator(
                    Modifier
                        .padding(16.dp)
                        .size(24.dp),
                    strokeWidth = 2.dp,
                )
            } else if (!exhausted.value) {
                // The qualified scope is needed because the invoke parameter named scope, a
                // LazyGridItemScope, shadows the CoroutineScope field.
                OutlinedButton(onClick = { loadMore(this@AnnualCollectionFooter.scope, loading, exhausted, error, repository, year, nextStart, entries) }) {
                    // A non-blank error only changes the label to the retry text; the click does
                    // the same thing either way.
                    Text(if (error.value.isBlank()) "加载更多" else "重试")
                }
            } else {
                // Reached only when not loading and exhausted; an empty entries list picks the
                // empty-result note.
                Text(
                    if (entries.value.isEmpty()) "暂无内容" else "已展示当前可获取的内容",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // This sits outside the branches above, so the error shows beneath the spinner, button
            // or end note alike.
            if (error.value.isNotBlank()) {
                Text(error.value, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
