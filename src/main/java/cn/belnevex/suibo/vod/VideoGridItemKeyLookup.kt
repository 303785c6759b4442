/*
 * Turns a per-item key function into an index-based lookup over items.
 */
package cn.belnevex.suibo.vod

class VideoGridItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
