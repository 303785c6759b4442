/*
 * Hosts snackbars for the given state; messages shown through that state appear here.
 */
package cn.belnevex.suibo.vod

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

/** 短时信息提示条。 */
@Composable
internal fun VodAppSnackbar(snack: SnackbarHostState) {
    SnackbarHost(snack)
}
