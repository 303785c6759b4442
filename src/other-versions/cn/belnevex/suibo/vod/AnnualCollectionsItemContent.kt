/*
 * Renders a 118 dp wide poster for the item at the given lazy-list index, with a click callback
 * remembered across recompositions.
 */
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
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedFlags: Int,
    ) {
        val item = items[index]
        // Each start of a replace group must be paired with an end so the composer's group
        // structure stays balanced.
        composer.startReplaceGroup(-1277632777)
        val modifier = Modifier.width(118.dp)
        /** 按 onPick 和条目记住点击回调，二者不变时复用同一个实例。 */
        composer.startReplaceGroup(-1633490746)
        val changed = composer.changed(onPick) or composer.changed(item)
        var action = composer.rememberedValue()
        // Composer.Empty means nothing has been stored in this slot yet, as on the first
        // composition.
        if (changed || action === Composer.Empty) {
            action = { onPick(item) }
            composer.updateRememberedValue(action)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = action as () -> Unit
        composer.endReplaceGroup()
        CollectionPoster(item, modifier, onClick)
        composer.endReplaceGroup()
    }
}
