package cn.belnevex.suibo.vod

/** Adapts the per-item content type lambda to the index-based form used by the lazy grid. */
internal class AnnualCollectionPageContentType(
    private val contentType: (VideoItem) -> Any?,
    private val items: List<VideoItem>,
) : (Int) -> Any? {
    /**
     * index is looked up in the items list captured at construction.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
