/*
 * Declares the composition local carrying UpdateController; reading it without a provider throws
 * IllegalStateException.
 */
@file:JvmName("MainActivityKt")

package cn.belnevex.suibo

import androidx.compose.runtime.compositionLocalOf
import cn.belnevex.suibo.update.UpdateController

val LocalUpdateController = compositionLocalOf<UpdateController> {
    error("UpdateController is not provided")
}
