package cn.belnevex.suibo.live

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the "update channels" text button
internal val richUpdateChannelText: @Composable RowScope.() -> Unit = {
    Text("更新频道")
}
