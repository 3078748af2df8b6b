/*
 * Builds a full-screen dial pad in code: a header with a close action, a number display with a
 * status hint, a scrolling row of recent-number chips, a 3×4 key grid, and an action row for
 * paste, call and backspace, plus a link for SIM dialing. Every edit goes through the number
 * property, whose setter repaints the display, hint and call button. Calling and closing are
 * handed to the Host. The view itself only stores recent numbers in Prefs under "dial_recent" and
 * rebuilds the chips from there.
 */
package vn.lordetro.chat.nat

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import vn.lordetro.chat.Prefs

/**
 * Bàn phím gọi máy nhánh.
 *
 * Đóng bàn phím và khởi tạo cuộc gọi được giao cho [host].
 */
class DialpadView(ctx: Context, private val host: Host) : LinearLayout(ctx) {

    /** Các việc bàn phím cần activity thực hiện. [dial] trả về
     *  true nếu đã khởi tạo cuộc gọi. */
    interface Host {
        /**
         * Invoked from the header's close label.
         */
        fun close()
        /**
         * Receives the normalized number with an empty name and conv; a true result triggers a
         * chip repaint.
         */
        fun dial(number: String, name: String, conv: String): Boolean
        /**
         * Used by the SIM link with the normalized number, which is only checked for emptiness,
         * not for the validity that call() requires.
         */
        fun systemDial(number: String)
    }

    private val ui = Ui(ctx)

    /**
     * START ellipsis drops leading characters, so the most recently typed digits stay visible when
     * the number overflows.
     */
    private val display: TextView = ui.text("", 30f, ui.ink, true).apply {
        gravity = Gravity.CENTER
        setSingleLine()
        ellipsize = android.text.TextUtils.TruncateAt.START
        minHeight = ui.px(52)
    }
    private val hint: TextView = ui.text("", 12.5f, ui.muted).apply { gravity = Gravity.CENTER }
    private val recent = LinearLayout(ctx).apply { orientation = HORIZONTAL; setPadding(ui.px(12), 0, ui.px(12), 0) }
    /**
     * Assigned only in init's action row, and paint() reads it, so number must not be set and
     * paint() must not run before that point.
     */
    private lateinit var callBtn: TextView

    /**
     * Every assignment, including from chips, paste and backspace, repaints immediately.
     */
    var number: String = ""
        set(n) { field = n; paint() }

    init {
        orientation = VERTICAL
        setBackgroundColor(ui.bg)
        // Makes the root consume taps on empty areas so they don't reach views beneath the pad.
        isClickable = true

        addView(LinearLayout(ctx).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.px(8), ui.px(8), ui.px(8), ui.px(4))
            addView(ui.text("Bàn phím", 20f, ui.ink, true).apply { setPadding(ui.px(8), 0, 0, 0) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(ui.text("Đóng", 14f, ui.muted).apply {
                setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(12)); setOnClickListener { host.close() }
                contentDescription = "Đóng bàn phím"
            })
        })

        // Ô số.
        addView(display, LinearLayout.LayoutParams(-1, -2).apply { setMargins(ui.px(16), ui.px(8), ui.px(16), 0) })
        addView(hint, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(6) })

        // Chip "gọi gần đây".
        addView(android.widget.HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false; addView(recent)
        })

        // Lưới 3×4.
        val grid = GridLayout(ctx).apply { columnCount = 3; rowCount = 4; setPadding(ui.px(24), ui.px(8), ui.px(24), ui.px(4)) }
        val keys = listOf("1" to "", "2" to "ABC", "3" to "DEF", "4" to "GHI", "5" to "JKL", "6" to "MNO",
            "7" to "PQRS", "8" to "TUV", "9" to "WXYZ", "*" to "", "0" to "+", "#" to "")
        for ((k, letters) in keys) {
            val key = LinearLayout(ctx).apply {
                orientation = VERTICAL; gravity = Gravity.CENTER
                background = ui.shape(ui.card, 36, ui.line)
                isClickable = true
                contentDescription = "Phím $k"
                addView(ui.text(k, 26f, ui.ink, true).apply { gravity = Gravity.CENTER })
                if (letters.isNotEmpty()) addView(ui.text(letters, 9f, ui.muted).apply { gravity = Gravity.CENTER })
                setOnClickListener { press(k[0]) }
                // Returning true consumes the long press, so the ordinary click does not also add
                // a 0.
                if (k == "0") setOnLongClickListener { press('+'); true }  // giữ 0 → +
            }
            // Equal weights in a 3-column grid with width 0 split each row into three equal key
            // widths.
            val lp = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0; height = ui.px(64); setMargins(ui.px(8), ui.px(6), ui.px(8), ui.px(6))
            }
            grid.addView(key, lp)
        }
        addView(grid, LinearLayout.LayoutParams(-1, -2))

        // Hàng thao tác: dán, gọi, xoá (giữ = xoá hết).
        addView(LinearLayout(ctx).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER; setPadding(ui.px(24), ui.px(4), ui.px(24), ui.px(4))
            addView(ui.text("Dán", 14f, ui.muted).apply {
                gravity = Gravity.CENTER; setPadding(ui.px(14), ui.px(14), ui.px(14), ui.px(14))
                setOnClickListener { paste() }; contentDescription = "Dán số từ bộ nhớ tạm"
            }, LinearLayout.LayoutParams(0, -2, 1f))
            callBtn = ui.text("Gọi", 17f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; background = ui.shape(0xFF2E7D32.toInt(), 30)
                minWidth = ui.px(130); minHeight = ui.px(56); setPadding(ui.px(24), 0, ui.px(24), 0)
                setOnClickListener { call() }; contentDescription = "Gọi số đã nhập"
            }
            addView(callBtn, LinearLayout.LayoutParams(-2, ui.px(56)))
            addView(ui.text("⌫", 22f, ui.ink).apply {
                gravity = Gravity.CENTER; setPadding(ui.px(14), ui.px(10), ui.px(14), ui.px(10))
                contentDescription = "Xoá số cuối"
                setOnClickListener { number = CallDialHelper.padBack(number) }
                // Returning true keeps the click listener from also firing, so a long press clears
                // everything instead of removing one character.
                setOnLongClickListener { number = ""; true }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })
        addView(ui.text("Gọi bằng máy (SIM)", 13f, ui.muted, true).apply {
            gravity = Gravity.CENTER; paint.isUnderlineText = true
            setPadding(0, ui.px(10), 0, ui.px(14))
            setOnClickListener { sys() }
        }, LinearLayout.LayoutParams(-1, -2))

        // Runs last, after callBtn exists; paintRecent also hides the chip row when nothing is
        // stored.
        paintRecent(); paint()
    }

    /**
     * Called by every grid key with its first character, and with '+' on a long press of 0.
     */
    fun press(k: Char) { number = CallDialHelper.padPress(number, k); paint() }

    private fun paint() {
        val pretty = CallDialHelper.prettyPhone(number)
        display.text = pretty.ifEmpty { " " }
        val ok = CallDialHelper.dialValid(number)
        // Only dims the button; taps still reach call(), which repeats the validity check.
        callBtn.alpha = if (ok) 1f else 0.45f
        // Branch order matters: an empty number shows the prompt before validity is considered,
        // and external numbers are tested only once valid.
        hint.text = when {
            number.isEmpty() -> "Nhập số máy nhánh (2–6 chữ số) hoặc số điện thoại"
            ok && CallDialHelper.isExternal(number) -> "Gọi ra ngoài qua tổng đài"
            ok -> "Gọi máy nhánh nội bộ"
            else -> "Số chưa hợp lệ (số Việt Nam: 0 + 9–10 chữ số)"
        }
    }

    private fun paste() {
        try {
            val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val text = cb.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
            val n = CallDialHelper.normDial(text)
            // Clipboard text that normalizes to empty leaves the current number untouched, and
            // results are capped at 20 characters. Any exception, such as a failed cast, is
            // ignored.
            if (n.isNotEmpty()) number = n.take(20)
        } catch (_: Exception) { }
    }

    private fun call() {
        if (!CallDialHelper.dialValid(number)) return
        val n = CallDialHelper.normDial(number)
        // Saved before dialing, so the number enters recents even when host.dial returns false;
        // chips are redrawn only on true.
        remember(n)
        if (host.dial(n, "", "")) paintRecent()
    }

    private fun sys() {
        val n = CallDialHelper.normDial(number)
        if (n.isNotEmpty()) host.systemDial(n)
    }

    // ── gọi gần đây (Prefs) ────────────────────────────────────────────────
    private fun recents(): List<String> =
        (Prefs.str(context, "dial_recent") ?: "").split(',').filter { it.isNotEmpty() }

    private fun remember(n: String) {
        // Newest first, deduplicated, capped at six: with stored "a,b,c" and n = "b", the list
        // becomes "b,a,c".
        val list = (listOf(n) + recents().filter { it != n }).take(6)
        Prefs.setStr(context, "dial_recent", list.joinToString(","))
    }

    private fun paintRecent() {
        recent.removeAllViews()
        // An empty stored value splits into a single empty string that the filter removes, so the
        // list is empty and the next line hides the enclosing scroll view.
        val list = recents()
        (recent.parent as? android.view.View)?.visibility = if (list.isEmpty()) GONE else VISIBLE
        for (r in list) {
            // Tapping a chip assigns its raw stored value, and the setter repaints.
            recent.addView(ui.chip(CallDialHelper.prettyPhone(r), false, click = { number = r }).apply {
                minHeight = ui.px(32)
            }, LinearLayout.LayoutParams(-2, ui.px(34)).apply { marginEnd = ui.px(6) })
        }
    }

    /**
     * Public entry for the host to rebuild the chips from Prefs.
     */
    fun refreshRecent() = paintRecent()
}
