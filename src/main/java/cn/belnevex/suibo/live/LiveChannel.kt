/*
 * Holds one live channel: its id, name, group and ordered stream URLs.
 */
package cn.belnevex.suibo.live

data class LiveChannel(
    val id: String,
    val name: String,
    val group: String,
    val urls: List<String>
)
