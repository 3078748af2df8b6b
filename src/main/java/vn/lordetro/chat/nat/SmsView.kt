/*
 * Builds the SMS inbox screen as one vertical layout: a header with refresh and read-all, kind
 * tabs, a search field with an unread toggle, an OTP banner, a scrolling list and a bottom undo
 * bar. The fields kind, q and unreadOnly form the filter given to SmsInboxHelper.filter, both for
 * the stored conversations shown by start and for each server request. load goes through repo.init
 * and then repo.list, merges each page into rows, and calls paintTabs and paint to rebuild the
 * views from that state. The counter gen makes replies from superseded page-1 requests return
 * without effect. Row actions go through repo.smsAct, show the undo bar, and then reload silently.
 */
package vn.lordetro.chat.nat

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import org.json.JSONObject
import vn.lordetro.chat.R
import vn.lordetro.chat.safe

/** Hộp thư SMS: tab theo loại kèm số đếm, tìm, chưa đọc, băng OTP, thao tác có hoàn tác, đọc tất cả. */
class SmsView(ctx: Context, private val repo: Repo, private val host: Host) : LinearLayout(ctx) {

    /**
     * The view calls openConv when a row is tapped, authLost on any Rs.Auth result, and openWeb
     * from the failure view's button. unreadChanged receives the overall unread count after each
     * successful list reply.
     */
    interface Host {
        fun openConv(c: Conv)
        fun authLost()
        fun openWeb()
        fun unreadChanged(n: Int)
    }

    private val ui = Ui(ctx)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Changing kind, q or unreadOnly always leads to reload, so the list is rebuilt from page 1
     * under the new filter.
     */
    private var kind = ""
    private var q = ""
    private var unreadOnly = false
    private val rows = ArrayList<Conv>()
    /**
     * page is the last page number the server returned, and total is its total count. "Xem thêm"
     * asks for page + 1 while rows.size < total.
     */
    private var page = 1
    private var total = 0
    /**
     * This holds the per-kind counts from the last reply that carried smsCounts. A reply without
     * them keeps the old counts, so the tab labels stay as they were.
     */
    private var counts: JSONObject? = null
    /**
     * This is set at the start of each load and cleared when the current generation's reply
     * arrives or init fails. refreshSilently and "Xem thêm" do nothing while it is set.
     */
    private var loading = false
    // A new list request takes a new generation; older replies (another tab or query) are dropped.
    private var gen = 0
    private val tabs = LinearLayout(ctx)
    private val unreadChip = LinearLayout(ctx)
    private val otp = LinearLayout(ctx)
    private val list = LinearLayout(ctx)
    private val undoBar = LinearLayout(ctx)
    private val search = EditText(ctx)
    /**
     * The text is trimmed and compared with q, so adding spaces or retyping the same query sends
     * no request.
     */
    private val searchRun = Runnable { val t = search.text.toString().trim(); if (t != q) { q = t; reload(false) } }
    /**
     * This runs 6000 ms after the undo bar is shown. undo removes any pending run first, so an
     * older timer cannot hide a newer bar early.
     */
    private val hideUndo = Runnable { undoBar.visibility = View.GONE }

    init {
        orientation = VERTICAL; setBackgroundColor(ui.bg)
        addView(LinearLayout(ctx).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(ui.card); setPadding(ui.px(16), ui.px(6), ui.px(8), ui.px(6))
            addView(ui.text("Tin nhắn SMS", 17f, ui.ink, true), LayoutParams(0, -2, 1f))
            addView(ImageView(ctx).apply {
                setImageResource(R.drawable.ic_refresh); imageTintList = ColorStateList.valueOf(ui.ink)
                setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12)); setBackgroundResource(R.drawable.tab_ripple)
                contentDescription = "Tải lại"; setOnClickListener { reload(false) }
            }, LayoutParams(ui.px(48), ui.px(48)))
            addView(ui.chip("Đọc tất cả", false) { readAll() }, LayoutParams(-2, ui.px(36)))
        }, LayoutParams(-1, -2))
        tabs.orientation = HORIZONTAL; tabs.setPadding(ui.px(12), ui.px(8), ui.px(12), ui.px(4))
        addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(tabs) })
        addView(LinearLayout(ctx).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.px(12), 0, ui.px(12), ui.px(6))
            search.hint = "Tìm số, tên, nội dung…"; search.setSingleLine(); search.textSize = 14.5f
            // Typing settles for 400 ms before a search is sent.
            search.doAfterTextChanged { main.removeCallbacks(searchRun); main.postDelayed(searchRun, 400) }
            addView(search, LayoutParams(0, -2, 1f))
            addView(unreadChip, LayoutParams(-2, -2))
        }, LayoutParams(-1, -2))
        otp.orientation = HORIZONTAL; otp.gravity = Gravity.CENTER_VERTICAL; otp.visibility = View.GONE
        otp.background = ui.shape(0xFFE8F5E9.toInt(), 12, 0xFF2E7D32.toInt())
        otp.setPadding(ui.px(14), ui.px(8), ui.px(8), ui.px(8))
        addView(otp, LayoutParams(-1, -2).apply { setMargins(ui.px(12), ui.px(2), ui.px(12), ui.px(6)) })
        addView(ui.divider(), LayoutParams(-1, ui.px(1)))
        list.orientation = VERTICAL
        // The scroll view has height 0 with weight 1, so it takes all leftover height and keeps
        // the undo bar pinned at the bottom.
        addView(ScrollView(ctx).apply { addView(list) }, LayoutParams(-1, 0, 1f))
        undoBar.orientation = HORIZONTAL; undoBar.gravity = Gravity.CENTER_VERTICAL
        undoBar.setBackgroundColor(ui.ink); undoBar.setPadding(ui.px(16), ui.px(6), ui.px(8), ui.px(6))
        undoBar.visibility = View.GONE
        addView(undoBar, LayoutParams(-1, -2))
        // The tabs are drawn before any counts arrive, with counts still null, and are redrawn
        // after each successful load.
        paintTabs()
    }

    /** Hiện ngay các hội thoại SMS đã lưu, rồi tải từ máy chủ. */
    fun start() {
        // The stored rows are filtered with the same filter as the server request, so the cached
        // view matches the current tab, search and unread state.
        val f = SmsInboxHelper.filter(kind, q, unreadOnly)
        val stored = safe("sms-store") { repo.store.convs(repo.pid).filter { f.matches(it, repo.myId) } }
        // A null result from safe, like an empty list, shows the loading note instead. The server
        // reload runs in both cases.
        if (!stored.isNullOrEmpty()) { rows.addAll(stored); paint() } else note("Đang tải…")
        reload(false)
    }

    /**
     * silent means that, when rows are already shown, list errors do not raise a toast.
     */
    fun refreshSilently() { if (!loading) reload(true) }

    private fun paintTabs() {
        tabs.removeAllViews()
        for ((k, label) in SmsInboxHelper.KINDS) {
            val u = SmsInboxHelper.unread(counts, k); val t = SmsInboxHelper.total(counts, k)
            val text = label + (if (t > 0) " · $t" else "") + (if (u > 0) " ($u mới)" else "")
            tabs.addView(ui.chip(text, k == kind) {
                // rows is cleared before the request, so a failure shows the new tab's failure
                // view rather than the old tab's rows.
                if (k != kind) { kind = k; rows.clear(); paintTabs(); note("Đang tải…"); reload(false) }
            }, LayoutParams(-2, ui.px(36)).apply { marginEnd = ui.px(6) })
        }
        unreadChip.removeAllViews()
        // Toggling does not clear rows; the old rows stay visible until the page-1 reply replaces
        // them.
        unreadChip.addView(ui.chip("Chưa đọc", unreadOnly) { unreadOnly = !unreadOnly; paintTabs(); reload(false) },
            LayoutParams(-2, ui.px(36)).apply { marginStart = ui.px(8) })
    }

    private fun reload(silent: Boolean) = load(1, silent)

    private fun load(p: Int, silent: Boolean) {
        // Only page 1 starts a new generation, and later pages reuse it. Example: page 2 is
        // requested with my = 3, then the user switches tab and gen becomes 4. The page-2 reply
        // sees 3 != 4 and is dropped.
        val my = if (p == 1) ++gen else gen
        loading = true
        repo.init { ir ->
            if (my != gen) return@init
            if (ir !is Rs.Ok) { loading = false; failed(ir, silent); return@init }
            repo.list(SmsInboxHelper.filter(kind, q, unreadOnly), p) { r ->
                if (my != gen) return@list
                loading = false
                when (r) {
                    is Rs.Ok -> {
                        val pg = r.v
                        // Page 1 replaces the list, and later pages append to it.
                        if (p == 1) rows.clear()
                        val seen = rows.mapTo(HashSet()) { it.id }
                        // seen.add returns false for an id already present, so a conversation
                        // repeated across a page boundary, or within one page, is kept only once.
                        rows.addAll(pg.rows.filter { seen.add(it.id) })
                        page = pg.page; total = pg.total
                        pg.smsCounts?.let { counts = it }
                        paintTabs(); paint()
                        // This runs after paint, using counts, which may still hold values from an
                        // earlier reply.
                        host.unreadChanged(SmsInboxHelper.unread(counts, ""))
                    }
                    else -> failed(r, silent)
                }
            }
        }
    }

    private fun failed(r: Rs<*>, silent: Boolean) {
        // With no rows shown, an error replaces the list with the retry view. With rows present,
        // it becomes a toast, or nothing when silent.
        when (r) {
            is Rs.Auth -> host.authLost()
            is Rs.Err -> if (rows.isEmpty()) fail(r.msg) else if (!silent) toast(r.msg)
            Rs.Net -> if (rows.isEmpty()) fail("Không có mạng — chưa tải được tin SMS.") else if (!silent) toast("Không có mạng.")
            else -> {}
        }
        // The list may still show a loading note, or a "Xem thêm" label changed to "Đang tải…".
        // Repainting restores the current rows.
        if (rows.isNotEmpty()) paint()
    }

    private fun paint() {
        paintOtp()
        list.removeAllViews()
        if (rows.isEmpty()) {
            // A search query takes priority over the unread filter when choosing the empty
            // message.
            note(when { q.isNotEmpty() -> "Không tìm thấy tin nào."; unreadOnly -> "Không còn tin chưa đọc."
                else -> "Chưa có tin SMS nào." }); return
        }
        for (c in rows) {
            list.addView(row(c), LayoutParams(-1, -2))
            list.addView(ui.divider(), LayoutParams(-1, ui.px(1)))
        }
        if (rows.size < total) list.addView(ui.text("Xem thêm", 14f, ui.red, true).apply {
            gravity = Gravity.CENTER; setPadding(0, ui.px(14), 0, ui.px(18))
            // The loading guard stops repeated taps from sending duplicate page requests.
            setOnClickListener { if (!loading) { text = "Đang tải…"; load(page + 1, false) } }
        }, LayoutParams(-1, -2))
    }

    /** Băng mã OTP mới nhất còn hiệu lực, chạm "Sao chép" để chép mã. */
    private fun paintOtp() {
        otp.removeAllViews()
        val hit = SmsInboxHelper.latestOtp(rows)
        otp.visibility = if (hit == null) View.GONE else View.VISIBLE
        // When there is no hit, the banner has just been hidden, so nothing more is drawn.
        val (c, code) = hit ?: return
        otp.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(ui.text("Mã OTP  $code", 18f, 0xFF1B5E20.toInt(), true))
            addView(ui.text("${SmsInboxHelper.sender(c)} · ${SmsInboxHelper.ago(c.lastAt)}", 12.5f, ui.muted).apply { setSingleLine() })
        }, LayoutParams(0, -2, 1f))
        otp.addView(ui.chip("Sao chép", true) {
            context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("OTP", code))
            toast("Đã sao chép mã $code")
        }, LayoutParams(-2, ui.px(36)))
    }

    private fun row(c: Conv) = LinearLayout(context).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(ui.px(14), ui.px(10), ui.px(4), ui.px(10))
        setBackgroundResource(R.drawable.tab_ripple); isClickable = true
        val who = SmsInboxHelper.sender(c); val unread = c.unread > 0
        addView(ui.avatar(who), LayoutParams(ui.px(44), ui.px(44)).apply { marginEnd = ui.px(12) })
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(ui.text(who, 15.5f, ui.ink, unread).apply {
                    setSingleLine(); ellipsize = android.text.TextUtils.TruncateAt.END }, LayoutParams(0, -2, 1f))
                addView(ui.text(SmsInboxHelper.ago(c.lastAt), 12f, if (unread) ui.red else ui.muted))
            })
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, ui.px(3), 0, 0)
                // A spam status overrides smsClass, giving both the pill label and its red colour.
                val k = if (c.status == "spam") "spam" else c.smsClass
                addView(ui.pill(SmsInboxHelper.kindLabel(k), 0xFFFFFFFF.toInt(),
                    if (k == "spam") ui.red else ui.channelColor("sms")), LayoutParams(-2, -2).apply { marginEnd = ui.px(6) })
                addView(ui.text(c.preview.ifBlank { "(không có nội dung)" }, 13.5f, if (unread) ui.ink else ui.muted).apply {
                    maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END }, LayoutParams(0, -2, 1f))
                if (unread) addView(ui.badge(c.unread), LayoutParams(-2, -2).apply { marginStart = ui.px(6) })
            })
        }, LayoutParams(0, -2, 1f))
        addView(ui.text("⋮", 20f, ui.muted, true).apply {
            gravity = Gravity.CENTER; setPadding(ui.px(12), ui.px(8), ui.px(12), ui.px(8))
            contentDescription = "Thao tác với tin của $who"; setOnClickListener { menu(c) }
        })
        contentDescription = "$who: ${c.preview}"
        // Tapping the row opens the conversation, while the "⋮" view opens the action menu
        // instead.
        setOnClickListener { host.openConv(c) }
    }

    private fun menu(c: Conv) {
        // Each action is a pair of key and label. The dialog index maps the tapped label back to
        // its key.
        val acts = SmsInboxHelper.actions(c)
        AlertDialog.Builder(context).setTitle(SmsInboxHelper.sender(c))
            .setItems(acts.map { it.second }.toTypedArray()) { _, i -> act(c, acts[i].first) }
            .setNegativeButton("Đóng", null).show()
    }

    private fun act(c: Conv, key: String) {
        when (key) {
            "read" -> { repo.markRead(c.id); markLocal(listOf(c.id)) }
            // Blocking hides the sender's messages, so it is asked first.
            "block" -> AlertDialog.Builder(context)
                .setMessage("Chặn người gửi này? Tin của họ vào Spam và không thông báo.")
                .setNegativeButton("Huỷ", null).setPositiveButton("Chặn") { _, _ -> smsAct(c, key) }.show()
            else -> smsAct(c, key)
        }
    }

    private fun smsAct(c: Conv, key: String) {
        repo.smsAct(c.id, key) { r ->
            when (r) {
                is Rs.Ok -> { undo(SmsInboxHelper.doneText(key), r.v); reload(true) }
                is Rs.Auth -> host.authLost()
                is Rs.Err -> toast(r.msg)
                Rs.Net -> toast("Không có mạng.")
            }
        }
    }

    /** Thanh báo kết quả ở đáy, có "Hoàn tác" khi máy chủ trả mã thao tác; tự ẩn sau 6 giây. */
    private fun undo(text: String, actionId: String) {
        // Earlier content and its hide timer are cleared, so back-to-back actions show only the
        // latest message for a full 6 seconds.
        undoBar.removeAllViews(); main.removeCallbacks(hideUndo)
        undoBar.addView(ui.text(text, 14f, ui.card), LayoutParams(0, -2, 1f))
        // An empty action id shows the message alone, with no "Hoàn tác" button.
        if (actionId.isNotEmpty()) undoBar.addView(ui.text("Hoàn tác", 14f, 0xFFFFB4A9.toInt(), true).apply {
            setPadding(ui.px(14), ui.px(10), ui.px(14), ui.px(10))
            setOnClickListener {
                // The bar hides before the request so the same undo cannot be tapped again while
                // it is pending.
                undoBar.visibility = View.GONE
                repo.smsUndo(actionId) { r ->
                    when (r) {
                        is Rs.Ok -> { toast("Đã hoàn tác"); reload(true) }
                        is Rs.Auth -> host.authLost()
                        is Rs.Err -> toast(r.msg)
                        Rs.Net -> toast("Không có mạng.")
                    }
                }
            }
        })
        undoBar.visibility = View.VISIBLE
        main.postDelayed(hideUndo, 6000)
    }

    /** Đánh dấu đã đọc tối đa 30 hội thoại chưa đọc đang hiện. */
    private fun readAll() {
        val targets = SmsInboxHelper.readAllTargets(rows)
        if (targets.isEmpty()) { toast("Không có tin chưa đọc."); return }
        // The markRead calls are not awaited; the local change is shown without waiting for their
        // results.
        for (c in targets) repo.markRead(c.id)
        markLocal(targets.map { it.id })
        toast("Đã đánh dấu đã đọc ${targets.size} hội thoại")
    }

    /** Rows read here show as read at once; the counts follow from the server shortly after. */
    private fun markLocal(ids: List<String>) {
        // Conv entries are replaced by copies with unread = 0, not changed in place.
        for (i in rows.indices) if (rows[i].id in ids) rows[i] = rows[i].copy(unread = 0)
        // Example: with unreadOnly on and five rows, marking two read leaves three rows.
        if (unreadOnly) rows.removeAll { it.id in ids }
        paint()
    }

    /**
     * This replaces everything in the list, including rows and the "Xem thêm" label, with one
     * centred message.
     */
    private fun note(s: String) {
        list.removeAllViews()
        list.addView(ui.text(s, 14f, ui.muted).apply {
            gravity = Gravity.CENTER; setPadding(ui.px(24), ui.px(32), ui.px(24), ui.px(12)) }, LayoutParams(-1, -2))
    }

    private fun fail(msg: String) {
        note(msg)
        list.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER
            // Retry first shows the loading note and then reloads page 1 under the current filter.
            addView(ui.chip("Thử lại", true) { note("Đang tải…"); reload(false) },
                LayoutParams(-2, ui.px(38)).apply { marginEnd = ui.px(8) })
            addView(ui.chip("Mở bản web", false) { host.openWeb() }, LayoutParams(-2, ui.px(38)))
        }, LayoutParams(-1, -2))
    }

    private fun toast(s: String) { Toast.makeText(context, s, Toast.LENGTH_SHORT).show() }
}
