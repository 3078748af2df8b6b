package vn.lordetro.chat.nat

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import org.json.JSONArray
import vn.lordetro.chat.Prefs
import vn.lordetro.chat.R
import vn.lordetro.chat.safe

/**
 * Màn "Cuộc gọi": lịch sử cuộc gọi (lọc theo CallDialHelper.CALL_FILTERS, trang sau theo `before`,
 * trang đầu lấy ngay từ cache Prefs) + bàn phím gọi (DialpadView) dạng tấm trượt.
 */
class CallsView(ctx: Context, private val repo: Repo, private val host: Host) : FrameLayout(ctx) {

    interface Host {
        fun openConv(cid: String)
        /** Gọi ra qua tổng đài; true = đã khởi tạo cuộc gọi. */
        fun dial(number: String, name: String, conv: String): Boolean
        fun systemDial(number: String)
        fun authLost()
        fun openWeb()
        fun sendSms(ref: SmsRef)
    }

    private val ui = Ui(ctx)
    private var filter = "all"
    private val rows = ArrayList<CallRow>()
    private var more = false          // trang vừa tải đầy → còn trang sau
    private var firstLoading = false
    private var moreLoading = false
    // Each first-page load takes a new generation; replies of an older one (another filter) are dropped.
    private var gen = 0
    private var open: String? = null  // id of the row whose action strip is shown
    private val chips = LinearLayout(ctx)
    private val list = LinearLayout(ctx)
    private val scrim = View(ctx)
    private val pad = DialpadView(ctx, object : DialpadView.Host {
        override fun close() { closePad() }
        override fun dial(number: String, name: String, conv: String): Boolean {
            val ok = host.dial(number, name, conv)
            if (ok) closePad() else toast("Chưa gọi được — thử lại hoặc gọi bằng máy (SIM).")
            return ok
        }
        override fun systemDial(number: String) { host.systemDial(number) }
    })

    init {
        setBackgroundColor(ui.bg)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        col.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(ui.card); setPadding(ui.px(16), ui.px(6), ui.px(8), ui.px(6))
            addView(ui.text("Cuộc gọi", 17f, ui.ink, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(ImageView(ctx).apply {
                setImageResource(R.drawable.ic_refresh); imageTintList = ColorStateList.valueOf(ui.ink)
                setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12)); setBackgroundResource(R.drawable.tab_ripple)
                contentDescription = "Tải lại"; setOnClickListener { reload(false) }
            }, LinearLayout.LayoutParams(ui.px(48), ui.px(48)))
            addView(ui.chip("Bàn phím", true) { openPad() }.apply { contentDescription = "Mở bàn phím gọi" },
                LinearLayout.LayoutParams(-2, ui.px(38)))
        }, LinearLayout.LayoutParams(-1, -2))
        chips.orientation = LinearLayout.HORIZONTAL
        chips.setPadding(ui.px(12), ui.px(8), ui.px(12), ui.px(8))
        col.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(chips) })
        col.addView(ui.divider(), LinearLayout.LayoutParams(-1, ui.px(1)))
        list.orientation = LinearLayout.VERTICAL
        col.addView(ScrollView(ctx).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(col, LayoutParams(-1, -1))
        // The pad is a bottom sheet over a dimmed list; a tap on the dim closes it.
        scrim.setBackgroundColor(0x66000000); scrim.visibility = View.GONE
        scrim.setOnClickListener { closePad() }
        addView(scrim, LayoutParams(-1, -1))
        pad.visibility = View.GONE
        addView(pad, LayoutParams(-1, -2, Gravity.BOTTOM))
        paintChips()
    }

    /** Trang đầu đã cache hiện ngay, rồi tải từ máy chủ. */
    fun start() {
        if (!showCached()) note("Đang tải…")
        reload(false)
    }

    /** Tải lại trang đầu mà không xoá danh sách đang hiện; lỗi mạng thì im lặng. */
    fun refreshSilently() {
        if (!firstLoading) reload(true)
    }

    fun openPad(number: String) { pad.number = CallDialHelper.normDial(number).take(20); openPad() }
    fun openPad() {
        pad.refreshRecent()
        scrim.visibility = View.VISIBLE; pad.visibility = View.VISIBLE
    }
    fun padOpen() = pad.visibility == View.VISIBLE
    fun closePad() { pad.visibility = View.GONE; scrim.visibility = View.GONE }

    private fun showCached(): Boolean {
        if (filter != "all") return false
        // Repo keeps the first page of "all" per website; a bad cache is ignored.
        val c = safe("calls-cache") {
            Prefs.str(context, "calls_cache_${repo.pid}")?.let { CallDialHelper.parseCalls(JSONArray(it)) }
        }
        if (c.isNullOrEmpty()) return false
        rows.clear(); rows.addAll(c); more = false; paint(); return true
    }

    private fun paintChips() {
        chips.removeAllViews()
        for ((k, label) in CallDialHelper.CALL_FILTERS) {
            chips.addView(ui.chip(label, k == filter) {
                if (k != filter) {
                    filter = k; paintChips(); rows.clear(); open = null
                    if (!showCached()) note("Đang tải…")
                    reload(false)
                }
            }, LinearLayout.LayoutParams(-2, ui.px(36)).apply { marginEnd = ui.px(6) })
        }
    }

    /** Trang đầu của bộ lọc đang chọn (chờ init khi chưa biết website). */
    private fun reload(silent: Boolean) {
        val my = ++gen
        firstLoading = true; moreLoading = false
        repo.init { r ->
            if (my != gen) return@init
            when (r) {
                is Rs.Ok -> fetch(null, my, silent)
                else -> { firstLoading = false; failed(r, silent) }
            }
        }
    }

    private fun loadMore() {
        if (moreLoading || firstLoading || rows.isEmpty()) return
        moreLoading = true
        fetch(rows.last().startedAt, gen, false)
    }

    private fun fetch(before: String?, my: Int, silent: Boolean) {
        val f = filter
        repo.calls(f, before) { r ->
            if (my != gen || f != filter) return@calls
            if (before == null) firstLoading = false else moreLoading = false
            when (r) {
                is Rs.Ok -> {
                    // Trang đầu thay phần đầu; các dòng của trang sau (nếu đã tải) nối lại phía dưới, như InboxView.load.
                    val ids = r.v.mapTo(HashSet()) { it.id }
                    val tail = if (before == null) rows.drop(PAGE).filter { it.id !in ids } else emptyList()
                    if (before == null) rows.clear()
                    val seen = rows.mapTo(HashSet()) { it.id }
                    rows.addAll(r.v.filter { seen.add(it.id) }); rows.addAll(tail)
                    if (tail.isEmpty()) more = r.v.size >= PAGE
                    paint()
                }
                else -> failed(r, silent && before == null)
            }
        }
    }

    private fun failed(r: Rs<*>, silent: Boolean) {
        when (r) {
            is Rs.Auth -> host.authLost()
            is Rs.Err -> if (rows.isEmpty()) fail(r.msg) else if (!silent) toast(r.msg)
            Rs.Net -> if (rows.isEmpty()) fail("Không có mạng — chưa tải được lịch sử cuộc gọi.")
                else if (!silent) toast("Không có mạng.")
            else -> {}
        }
        if (rows.isNotEmpty()) paint()
    }

    private fun paint() {
        list.removeAllViews()
        if (rows.isEmpty()) {
            note(if (filter == "missed") "Không có cuộc gọi nhỡ." else "Chưa có cuộc gọi nào."); return
        }
        for (r in rows) {
            list.addView(row(r), LinearLayout.LayoutParams(-1, -2))
            if (open == r.id) list.addView(actions(r), LinearLayout.LayoutParams(-1, -2))
            list.addView(ui.divider(), LinearLayout.LayoutParams(-1, ui.px(1)))
        }
        if (more) list.addView(ui.text(if (moreLoading) "Đang tải…" else "Xem thêm", 14f, ui.red, true).apply {
            gravity = Gravity.CENTER; setPadding(0, ui.px(14), 0, ui.px(18))
            setOnClickListener { text = "Đang tải…"; loadMore() }
        }, LinearLayout.LayoutParams(-1, -2))
    }

    private fun row(r: CallRow) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(ui.px(12), ui.px(10), ui.px(14), ui.px(10))
        setBackgroundResource(R.drawable.tab_ripple); isClickable = true
        val tint = if (r.missed) ui.red else ui.ink
        addView(ui.text(CallDialHelper.dirArrow(r), 20f, if (r.missed) ui.red else ui.muted, true).apply {
            gravity = Gravity.CENTER }, LinearLayout.LayoutParams(ui.px(34), -2))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(ui.text(r.title, 15.5f, tint, true).apply {
                setSingleLine(); ellipsize = android.text.TextUtils.TruncateAt.END })
            val sub = listOf(CallDialHelper.dirLabel(r), CallDialHelper.statusLabel(r), r.userName).filter { it.isNotBlank() }
            addView(ui.text(sub.joinToString(" · "), 12.5f, if (r.live) 0xFF2E7D32.toInt() else ui.muted))
            if (r.preview.isNotBlank()) addView(ui.text(r.preview, 13f, ui.muted).apply {
                maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.px(4) })
        addView(ui.text(Fmt.short(r.startedAt), 12f, ui.muted))
        contentDescription = "${CallDialHelper.dirLabel(r)}: ${r.title}, ${CallDialHelper.statusLabel(r)}, ${Fmt.full(r.startedAt)}"
        // A tap shows (or hides) the row's actions.
        setOnClickListener { open = if (open == r.id) null else r.id; paint() }
    }

    /** Các thao tác của một dòng: gọi lại, sửa số trên bàn phím, SMS, mở hội thoại. */
    private fun actions(r: CallRow) = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        val strip = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(ui.px(46), 0, ui.px(12), ui.px(10)) }
        fun add(label: String, primary: Boolean, f: () -> Unit) = strip.addView(ui.chip(label, primary) { f() },
            LinearLayout.LayoutParams(-2, ui.px(36)).apply { marginEnd = ui.px(6) })
        val peer = r.peer
        if (CallDialHelper.dialValid(peer)) add("Gọi lại", true) { callBack(r) }
        if (peer.isNotBlank()) add("Bàn phím", false) { openPad(peer) }
        if (r.direction != "internal" && (CallDialHelper.isExternal(peer) || r.convId.isNotBlank())) {
            val native = NativeCfg.smsSendActive(context)
            add(if (native) "Gửi SMS" else "Gửi SMS (bản web)", false) {
                if (native) host.sendSms(SmsRef(callId = r.id, conversationId = r.convId)) else host.openWeb()
            }
        }
        if (r.convId.isNotBlank()) add("Mở hội thoại", false) { host.openConv(r.convId) }
        addView(strip)
    }

    private fun callBack(r: CallRow) {
        val n = CallDialHelper.normDial(r.peer)
        // Not handed to the web phone: the pad opens with the number so SIM stays one tap away.
        if (!host.dial(n, r.contactName, r.convId)) {
            toast("Chưa gọi được — thử lại hoặc gọi bằng máy (SIM)."); openPad(n)
        }
    }

    private fun note(s: String) {
        list.removeAllViews()
        list.addView(ui.text(s, 14f, ui.muted).apply {
            gravity = Gravity.CENTER; setPadding(ui.px(24), ui.px(32), ui.px(24), ui.px(12)) },
            LinearLayout.LayoutParams(-1, -2))
    }

    /** Lỗi khi chưa có dòng nào: lời báo + thử lại + bản web. */
    private fun fail(msg: String) {
        note(msg)
        list.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(ui.chip("Thử lại", true) { note("Đang tải…"); reload(false) },
                LinearLayout.LayoutParams(-2, ui.px(38)).apply { marginEnd = ui.px(8) })
            addView(ui.chip("Mở bản web", false) { host.openWeb() }, LinearLayout.LayoutParams(-2, ui.px(38)))
        }, LinearLayout.LayoutParams(-1, -2))
    }

    private fun toast(s: String) { Toast.makeText(context, s, Toast.LENGTH_SHORT).show() }

    private companion object { const val PAGE = 30 }
}
