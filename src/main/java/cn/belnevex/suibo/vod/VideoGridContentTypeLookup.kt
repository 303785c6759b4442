/*
 * Turns a per-item content type function into an index-based lookup over items.
 */
package cn.belnevex.suibo.vod

class VideoGridContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
