package cn.belnevex.suibo.vod

/** Click handler that hands the tapped video to the pick callback. */
internal class VideoGridPick(
    private val onPick: (VideoItem) -> Unit,
    private val item: VideoItem
) : () -> Unit {
    /**
     * Lets this object be passed directly as a click lambda.
     */
    override fun invoke() {
        pick()
    }

    fun pick() {
        onPick(item)
    }
}
