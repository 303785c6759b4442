/*
 * Shows a video item as a landscape cover built from its title.
 */
package cn.belnevex.suibo.vod

import androidx.compose.runtime.Composable

@Composable
internal fun ResumeHeroCover(item: VideoItem) {
    LandscapeCover(item.title, false)
}
