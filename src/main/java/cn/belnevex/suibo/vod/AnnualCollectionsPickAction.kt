/*
 * Click callback that passes its fixed item to onPick when invoked.
 */
package cn.belnevex.suibo.vod

internal class AnnualCollectionsPickAction(
    private val onPick: (VideoItem) -> Unit,
    private val item: VideoItem,
) : () -> Unit {
    override fun invoke() = onPick(item)
}
