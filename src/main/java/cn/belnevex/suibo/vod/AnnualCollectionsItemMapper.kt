/*
 * Turns a list index into the content type computed for the item there.
 */
package cn.belnevex.suibo.vod

class AnnualCollectionsItemMapper(
    private val contentType: (VideoItem?) -> Any?,
    private val items: List<VideoItem?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
