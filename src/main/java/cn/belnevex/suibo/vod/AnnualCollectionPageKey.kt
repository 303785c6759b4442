package cn.belnevex.suibo.vod

/** Adapts the per-item key lambda to the index-based form used by the lazy grid. */
internal class AnnualCollectionPageKey(
    private val key: (VideoItem) -> Any,
    private val items: List<VideoItem>,
) : (Int) -> Any {
    /**
     * Keys must be unique within items, or the lazy grid rejects them.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
