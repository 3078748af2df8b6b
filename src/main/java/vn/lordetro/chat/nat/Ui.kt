/*
 * Builds styled views in code for the chat screens. Sizes are given in dp and converted by px
 * using the display density, which is read once at construction. Named colours are getters, so
 * each read looks up the resource again. Most builders go through text and shape, so changing
 * those two alters the base look of nearly every widget.
 */
package vn.lordetro.chat.nat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.TextView
import vn.lordetro.chat.R

// Các view/helper dùng chung.
class Ui(val c: Context) {
    private val dp = c.resources.displayMetrics.density
    /**
     * Truncates toward zero; for example, 7 dp at density 1.5 gives 10 px.
     */
    fun px(v: Int) = (v * dp).toInt()
    fun col(id: Int) = c.getColor(id)
    val ink get() = col(R.color.hv_ink); val muted get() = col(R.color.hv_muted)
    val red get() = col(R.color.hv_red); val bg get() = col(R.color.hv_ivory)
    val card get() = col(R.color.hv_card); val line get() = col(R.color.hv_line)

    fun text(s: CharSequence, size: Float = 14f, color: Int = ink, bold: Boolean = false) =
        TextView(c).apply { text = s; textSize = size; setTextColor(color)
            if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD }
    /**
     * A stroke of 0 means no border; any other colour draws a 1 dp border.
     */
    fun shape(fill: Int, radiusDp: Int, stroke: Int = 0) = GradientDrawable().apply {
        setColor(fill); cornerRadius = px(radiusDp).toFloat(); if (stroke != 0) setStroke(px(1), stroke)
    }
    /**
     * on selects the filled red style; a disabled chip gets muted text and half alpha, and no
     * click listener is set even if click is given.
     */
    fun chip(label: String, on: Boolean, enabled: Boolean = true, click: (() -> Unit)? = null) =
        TextView(c).apply {
            text = label; textSize = 13f; gravity = Gravity.CENTER; minHeight = px(36)
            isEnabled = enabled; setPadding(px(12), 0, px(12), 0)
            setTextColor(if (on) Color.WHITE else if (enabled) ink else muted)
            background = shape(if (on) red else card, 18, if (on) red else line)
            alpha = if (enabled) 1f else 0.5f
            if (click != null && enabled) setOnClickListener { click() }
        }
    fun pill(label: String, fg: Int, bgc: Int) =
        text(label, 11f, fg, true).apply { setPadding(px(7), px(1), px(7), px(1)); background = shape(bgc, 9) }
    /**
     * Counts above 99 show as "99+", which keeps the badge narrow.
     */
    fun badge(n: Int) = text(if (n > 99) "99+" else n.toString(), 11f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER; minWidth = px(20); setPadding(px(6), px(1), px(6), px(1)); background = shape(red, 10)
    }
    fun avatar(name: String, sizeDp: Int = 44) = text(initial(name), 17f, Color.WHITE, true).apply {
        // The corner radius equals the full size, which is at least half of any view up to sizeDp,
        // so it renders round; the view size itself is left to the caller.
        gravity = Gravity.CENTER; background = shape(hue(name), sizeDp)
    }
    private fun initial(n: String): String {
        // Takes the first letter or digit after trimming and uppercases it; a name with neither
        // gives "?".
        val ch = n.trim().firstOrNull { it.isLetterOrDigit() }; return ch?.toString()?.uppercase() ?: "?"
    }
    /**
     * The same name always gets the same hue, its hash's absolute value modulo 360, with fixed
     * saturation and value; for example, hash -725 gives hue 5.
     */
    fun hue(n: String) = Color.HSVToColor(floatArrayOf((kotlin.math.abs(n.hashCode()) % 360).toFloat(), 0.45f, 0.55f))
    fun divider() = View(c).apply { setBackgroundColor(line) }
    /**
     * Unknown channel keys fall back to the last colour; three of the keys share one colour.
     */
    fun channelColor(k: String) = when (k) {
        "messenger" -> 0xFF0084FF.toInt(); "telegram" -> 0xFF229ED9.toInt(); "tiktok" -> 0xFF111111.toInt()
        "zalo_oa", "zalo_user", "zalo_bot" -> 0xFF1C1B1A.toInt(); "sms" -> 0xFF2E7D32.toInt()
        "instagram" -> 0xFFE1306C.toInt(); "email" -> 0xFFEA8600.toInt(); "voice" -> 0xFF7A4B9C.toInt()
        else -> 0xFF8A8178.toInt()
    }
}
