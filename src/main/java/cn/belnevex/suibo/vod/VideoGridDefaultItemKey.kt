/*
 * Function object that returns null for every item passed to it.
 */
package cn.belnevex.suibo.vod

// Default content type: no type for any item
object VideoGridDefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
