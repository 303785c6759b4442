package cn.belnevex.suibo.vod

/**
 * One Apple CMS v10 `provide/vod` endpoint. Ids starting with "sub_" come from a subscription and
 * those starting with "custom_" were added by hand in the settings.
 */
data class MediaSource(
    val id: String,
    val name: String,
    val url: String,
    val enabled: Boolean = true,
)
