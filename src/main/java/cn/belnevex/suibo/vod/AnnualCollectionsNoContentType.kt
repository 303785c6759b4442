package cn.belnevex.suibo.vod

/** Default content type for grid items: none. */
internal object AnnualCollectionsNoContentType : (VideoItem) -> Any? {
    /**
     * Returning null for every item puts all items in one content type.
     */
    override fun invoke(item: VideoItem): Any? = null
}
