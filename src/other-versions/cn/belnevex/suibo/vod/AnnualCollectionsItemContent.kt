package cn.belnevex.suibo.vod

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AnnualCollectionsItemContent(
    private val items: List<VideoItem>,
    private val onPick: (VideoItem) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        // p2 is the lazy-list index and p3 is the composer.
        val item = items[p2]
        p3.startReplaceGroup(-1277632777)
        val modifier = Modifier.width(118.dp)
        /** 按 onPick 和条目记住点击回调，二者不变时复用同一个实例。 */
        p3.startReplaceGroup(-1633490746)
        val changed = p3.changed(onPick) or p3.changed(item)
        var action = p3.rememberedValue()
        // Composer.Empty means nothing is remembered yet, so the first composition always creates
        // the lambda.
        if (changed || action === Composer.Empty) {
            action = { onPick(item) }
            p3.updateRememberedValue(action)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = action as () -> Unit
        p3.endReplaceGroup()
        CollectionPoster(item, modifier, onClick)
        // Closes the outer group; groups must end in reverse order.
        p3.endReplaceGroup()
    }
}
