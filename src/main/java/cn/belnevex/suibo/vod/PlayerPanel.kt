/*
 * Builds a dialog-hosted side panel: a rounded translucent column with a title row, a close button
 * and a scrolling body that callers fill through the public body field. The dialog overrides show
 * so that it creates itself, makes its window transparent and undimmed, and sizes the window from
 * the current configuration before displaying. Any dismissal, whether from the close button or
 * elsewhere, runs the onDismiss callback. playerPanelButton gives the close button and callers'
 * rows the same look.
 */
package cn.belnevex.suibo.vod

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Translucent panel docked to the right-hand side of the screen. */
internal class PlayerPanel(
    private val context: Context,
    title: String,
    onDismiss: () -> Unit,
    private val compact: Boolean = false,
) {
    /**
     * Callers add their rows here. It sits inside the scroll view, so content taller than the
     * panel scrolls instead of being clipped.
     */
    val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), 0, dp(12), dp(12))
    }
    val dialog: AlertDialog

    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                Color.argb(190, 18, 21, 26), Color.argb(225, 18, 21, 26),
            )).apply { cornerRadius = dp(20).toFloat() }
        }
        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(8), dp(8), dp(4))
            addView(TextView(context).apply {
                text = title
                textSize = 18f
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(Color.WHITE)
            }, LinearLayout.LayoutParams(0, dp(48), 1f))
            addView(playerPanelButton(context, "×").apply {
                contentDescription = "关闭$title"
                textSize = 26f
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        root.addView(ScrollView(context).apply {
            isFillViewport = false
            addView(body)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val panelDialog = object : AlertDialog(context, 4) {
            override fun show() {
                // Size and gravity are computed again on every show, so a rotation between two
                // shows is picked up.
                create()
                window?.run {
                    setBackgroundDrawableResource(android.R.color.transparent)
                    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    val configuration = context.resources.configuration
                    val landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    val screenWidth = dp(configuration.screenWidthDp)
                    val screenHeight = dp(configuration.screenHeightDp)
                    setGravity(if (landscape) Gravity.END or Gravity.CENTER_VERTICAL else Gravity.BOTTOM or Gravity.END)
                    // For example, a landscape screen 800dp wide gives 384dp against the 380dp
                    // cap, so the width is 380dp. A portrait screen 360dp wide gives 360dp. A
                    // compact panel is 272dp tall but stays at least 24dp shorter than the screen.
                    setLayout(
                        minOf(dp(if (compact) 320 else 380),
                            if (landscape) (screenWidth * 0.48f).toInt() else screenWidth),
                        if (compact) minOf(dp(272), screenHeight - dp(24)) else (screenHeight * 0.85f).toInt(),
                    )
                    // With zero dim and no window animation, the panel appears at once and does
                    // not darken what lies behind it.
                    attributes = attributes.apply { dimAmount = 0f; windowAnimations = 0 }
                }
                super.show()
            }
        }
        panelDialog.setView(root, 0, 0, 0, 0)
        dialog = panelDialog
        // The close button is the second child of the header row.
        ((root.getChildAt(0) as LinearLayout).getChildAt(1) as Button).setOnClickListener {
            dialog.dismiss()
        }
        // This listener covers every dismissal path, including back presses, not only the close
        // button.
        dialog.setOnDismissListener { onDismiss() }
    }

    /**
     * The result is truncated toward zero, so 12dp at density 2.75 becomes 33px.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
}

/** Large setting/action row button. */
internal fun playerPanelButton(context: Context, label: String) = Button(context).apply {
    text = label
    textSize = 15f
    isAllCaps = false
    gravity = Gravity.CENTER_VERTICAL or Gravity.START
    val density = resources.displayMetrics.density
    setPadding((16 * density).toInt(), (10 * density).toInt(), (16 * density).toInt(), (10 * density).toInt())
    minHeight = (48 * density).toInt()
    setTextColor(Color.WHITE)
    // With a null mask, the ripple is bounded by the rounded content drawable.
    background = RippleDrawable(
        ColorStateList.valueOf(Color.argb(53, 255, 255, 255)),
        GradientDrawable().apply { setColor(Color.argb(22, 255, 255, 255)); cornerRadius = 12 * density },
        null,
    )
    // These params apply only when a caller adds the button without its own params. The header
    // passes fixed 48dp params, which replace them.
    layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = (6 * density).toInt() }
}
