/*
 * Signals a failed source search and whether retrying makes sense.
 */
package cn.belnevex.suibo.vod

class SourceSearchException(message: String, val retryable: Boolean) : IllegalArgumentException(message)
