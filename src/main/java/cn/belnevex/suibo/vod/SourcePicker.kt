/*
 * Shows a dialog of verified playback lines and fills it in step by step. The constructor adds an
 * automatic-choice button and a status line, then passes the initial candidates to update. Callers
 * can call update again as more candidates arrive. The seen set holds URLs across all calls, so
 * each call only appends candidates not yet shown. When more than two initial candidates exist,
 * buttons sit in collapsible lists keyed by height, and every update relabels their headers.
 * Choosing any button dismisses the dialog before running its callback.
 */
package cn.belnevex.suibo.vod

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** 手动切换只给已验证线路。 */
class SourcePicker(
    context: Context,
    initial: List<PlaybackCandidate>,
    private val currentUrl: String?,
    currentHeight: Int,
    private val onAutomatic: () -> Unit,
    private val onSelect: (PlaybackCandidate) -> Unit,
    onDismiss: () -> Unit,
    currentWidth: Int = 0,
) {
    private val panel = PlayerPanel(context, "选择播放线路", onDismiss)
    private val body = panel.body
    /**
     * Grouping is fixed here from the initial list size; later updates never switch layout.
     */
    private val grouped = initial.size > 2
    private val initialValues = initial
    private val groups = linkedMapOf<Int, Pair<Button, LinearLayout>>()
    /**
     * add returns false for a repeated URL, which is how update skips candidates already on
     * screen.
     */
    private val seen = linkedSetOf<String>()
    private val status = TextView(context).apply {
        setTextColor(0xFFCCCCCC.toInt())
        textSize = 13f
        setPadding(12, 16, 12, 8)
    }
    val dialog: AlertDialog = panel.dialog

    init {
        // For example, if currentUrl matches a candidate, the label gets " · 当前 <source> 1080P".
        // Without a match the source part is empty but the quality text remains.
        val current = currentUrl
            ?.let { url ->
                val source = initial.firstOrNull { it.url == url }
                    ?.let(SourcePresentation::source)
                    .orEmpty()
                " · 当前 $source ${SourcePresentation.quality(currentHeight, currentWidth)}"
            }
            .orEmpty()
        body.addView(
            playerPanelButton(context, "自动选择$current").apply {
                setOnClickListener { dialog.dismiss(); onAutomatic() }
            },
        )
        body.addView(status)
        update(initial, complete = false)
        // This replaces any dismiss listener set earlier on the dialog.
        dialog.setOnDismissListener { onDismiss() }
    }

    fun update(values: List<PlaybackCandidate>, complete: Boolean) {
        status.text = when {
            complete && values.isEmpty() -> "当前暂无已验证可播线路"
            complete -> "已验证 ${values.size} 条线路"
            else -> "已验证 ${values.size} 条线路，继续补充中"
        }
        // Sorting applies only within this call, so candidates from later calls land after earlier
        // ones, not in one global order.
        SourcePresentation.ordered(values).filter { seen.add(it.url) }.forEach { candidate ->
            val container = if (grouped) groups.getOrPut(candidate.health.height) {
                val list = LinearLayout(body.context).apply {
                    orientation = LinearLayout.VERTICAL
                    // A group starts expanded only when the initial list held the playing URL at
                    // this height. Groups first created in later updates still check only the
                    // initial list.
                    val hasCurrent = initialValues.any { it.url == currentUrl && it.health.height == candidate.health.height }
                    visibility = if (hasCurrent) View.VISIBLE else View.GONE
                }
                val header = playerPanelButton(body.context, "").apply {
                    setOnClickListener {
                        list.visibility = if (list.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    }
                }
                body.addView(header)
                body.addView(list)
                header to list
            }.second else body
            container.addView(
                playerPanelButton(
                    body.context,
                    "${SourcePresentation.source(candidate)} · " +
                        (if (candidate.health.height > 0) "最高可用 ${SourcePresentation.quality(candidate.health.height, candidate.health.width)}" else "清晰度待识别") +
                        if (candidate.url == currentUrl) " · 正在播放" else "",
                ).apply { setOnClickListener { dialog.dismiss(); onSelect(candidate) } },
            )
        }
        // The count covers buttons from all calls. The width comes from this call's values only,
        // so it falls back to 0 when this call has no candidate of that height.
        groups.forEach { (height, value) ->
            val representative = values.firstOrNull { it.health.height == height }
            value.first.text = "${SourcePresentation.quality(height, representative?.health?.width ?: 0)} · ${value.second.childCount} 条线路　展开／收起"
        }
    }
}
