/*
 * Immutable snapshot of update checking, download progress and install state; every field defaults
 * to false, zero or null.
 */
package cn.belnevex.suibo.update

import java.io.File

data class UpdateUiState(
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val cancelling: Boolean = false,
    val installing: Boolean = false,
    val received: Long = 0L,
    val total: Long = 0L,
    val available: UpdateInfo? = null,
    val ready: File? = null,
    val message: String? = null,
)
