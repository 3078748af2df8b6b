/*
 * Builds a read-only customer profile screen as a vertical layout: a fixed top bar with a back
 * button, then a scrolling column of sections. The constructor parses the contact and visitor JSON
 * once and paints everything it can show right away: a hero, contact chips, info and device rows,
 * and two cards that start with a loading note. start() then requests the conversation history and
 * the viewed pages. Each callback refills only its own card, with rows, an error note, or a call
 * to Host. Going back, opening another conversation, opening the web version and losing
 * authorization all leave the view through Host.
 */
package vn.lordetro.chat.nat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import org.json.JSONObject
import vn.lordetro.chat.R

/** Màn "Hồ sơ khách" + lịch sử hội thoại + trang đã xem; mở web để SỬA hồ sơ khách. */
internal class CustomerView(
    ctx: Context, private val repo: Repo, private val host: Host,
    private val cid: String, contactJson: JSONObject?, visitorJson: JSONObject?,
    private val fallbackName: String,
) : LinearLayout(ctx) {
    /**
     * Ways out of this view: close from the back button, openConv from a history row, openWeb with
     * cid from the bottom link, and authLost when either load in start() returns Rs.Auth.
     */
    interface Host {
        fun close()
        fun openConv(id: String)
        fun openWeb(cid: String)
        fun authLost()
    }
    private val ui = Ui(ctx)
    /**
     * May be null. In that case the hero falls back to fallbackName, the info card shows its empty
     * note, and start() sends no history request.
     */
    private val cust = CustomerHelper.parseCustomer(contactJson)
    private var visitor = CustomerHelper.parseVisitor(visitorJson)
    /**
     * The scrolling content column; sections appear in the order paintStatic and section() append
     * them.
     */
    private val box = LinearLayout(ctx)
    /**
     * Kept as a field so the start() callbacks can refill it after paintStatic has placed it in
     * box.
     */
    private val histBox = LinearLayout(ctx)
    private val pagesBox = LinearLayout(ctx); init {
        // Making the root clickable lets it consume taps on its empty areas.
        orientation = VERTICAL; setBackgroundColor(ui.bg); isClickable = true
        addView(LinearLayout(ctx).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.px(4), ui.px(6), ui.px(4), ui.px(6)); setBackgroundColor(ui.card)
            addView(ImageView(ctx).apply { setImageResource(R.drawable.ic_back); imageTintList = ColorStateList.valueOf(ui.ink)
                setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12)); setBackgroundResource(R.drawable.tab_ripple)
                contentDescription = "Quay lại hội thoại"; setOnClickListener { host.close() } },
                LinearLayout.LayoutParams(ui.px(48), ui.px(48)))
            addView(LinearLayout(ctx).apply { orientation = VERTICAL
                addView(ui.text("Khách hàng", 17f, ui.ink, bold = true))
                addView(ui.text("Chỉ xem — sửa thông tin ở bản web", 12.5f, ui.muted)) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, LayoutParams(-1, -2))
        addView(ui.divider(), LayoutParams(-1, ui.px(1)))
        box.orientation = VERTICAL
        box.setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(24))
        // Height 0 with weight 1 makes the ScrollView take the space left under the bar and
        // divider, so only the content column scrolls.
        addView(ScrollView(ctx).apply { addView(box) }, LayoutParams(-1, 0, 1f))
        // Both cards show a loading note until start() runs; the constructor sends no requests
        // itself.
        paintStatic(); paintHistoryLoading(); paintPagesLoading()
    }

    /** Header section (đậm) + thẻ bo tròn đựng các dòng. */
    private fun section(title: String): LinearLayout {
        // Appends the heading and then an empty rounded card straight to box, so sections stack in
        // call order. The caller fills the card it gets back.
        box.addView(ui.text(title, 13f, ui.muted, bold = true).apply {
            setPadding(0, ui.px(18), 0, ui.px(6)); isAllCaps = false }, LayoutParams(-1, -2))
        val card = LinearLayout(context).apply { orientation = VERTICAL; background = ui.shape(ui.card, 14, ui.line)
            setPadding(ui.px(14), ui.px(6), ui.px(14), ui.px(6)) }
        box.addView(card, LayoutParams(-1, -2)); return card
    }
    /** 1 dòng nhãn-giá trị; chạm = sao chép khi copy = true. */
    private fun kv(card: LinearLayout, k: String, v: String, copy: Boolean = true) {
        card.addView(LinearLayout(context).apply { orientation = HORIZONTAL; setPadding(0, ui.px(8), 0, ui.px(8))
            addView(ui.text(k, 13.5f, ui.muted), LayoutParams(ui.px(120), -2))
            addView(ui.text(v, 14.5f, ui.ink).apply { setTextIsSelectable(false) }, LayoutParams(0, -2, 1f))
            if (copy) { isClickable = true; setOnClickListener {
                this@CustomerView.context.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText(k, v))
                Toast.makeText(this@CustomerView.context, "Đã sao chép $k", Toast.LENGTH_SHORT).show() }
                contentDescription = "$k: $v. Chạm để sao chép" }
        }, LayoutParams(-1, -2))
    }

    private fun paintStatic() {
        // Hero: avatar lớn + tên + công việc
        val name = cust?.let(CustomerHelper::displayName) ?: fallbackName.ifBlank { "Khách" }
        box.addView(LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(ui.avatar(name, 56).apply { textSize = 22f },
                LayoutParams(ui.px(56), ui.px(56)).apply { marginEnd = ui.px(14) })
            addView(LinearLayout(context).apply { orientation = VERTICAL; addView(ui.text(name, 20f, ui.ink, bold = true))
                cust?.job?.takeIf { it.isNotBlank() }?.let { addView(ui.text(it, 13.5f, ui.muted)) }
            }, LayoutParams(0, -2, 1f))
        }, LayoutParams(-1, -2))
        // Thao tác liên hệ: gọi / Zalo (nếu có SĐT) + email (nếu có)
        val phone = cust?.phone.orEmpty(); val email = cust?.email.orEmpty()
        // The action row is added only when phone or email is non-blank. A phone gives a Gọi chip
        // and possibly a Zalo chip; an email gives an Email chip.
        if (phone.isNotBlank() || email.isNotBlank()) {
            box.addView(LinearLayout(context).apply { orientation = HORIZONTAL; setPadding(0, ui.px(12), 0, 0)
                if (phone.isNotBlank()) {
                    addView(ui.chip("Gọi", true) { launch(Intent(Intent.ACTION_DIAL,
                        Uri.parse(ChatHelper.telUri(phone)))) }.apply {
                        contentDescription = "Gọi ${CallDialHelper.prettyPhone(phone)} bằng điện thoại" },
                        LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(38)).apply { marginEnd = ui.px(8) })
                    // The Zalo chip appears only when ChatHelper.zaloUrl returns a non-empty link
                    // for this phone.
                    if (ChatHelper.zaloUrl(phone).isNotEmpty())
                        addView(ui.chip("Zalo", false) { launch(Intent(Intent.ACTION_VIEW,
                            Uri.parse(ChatHelper.zaloUrl(phone)))) },
                            LayoutParams(-2, ui.px(38)).apply { marginEnd = ui.px(8) })
                }
                if (email.isNotBlank()) addView(ui.chip("Email", false) { launch(Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:$email"))) }, LayoutParams(-2, ui.px(38)))
            }, LayoutParams(-1, -2))
        }
        // Thông tin liên hệ
        section("Thông tin").apply {
            // When cust is null this is empty, so the card shows the no-contact-info note instead
            // of rows.
            val rows = cust?.let(CustomerHelper::infoRows) ?: emptyList()
            if (rows.isEmpty()) addView(ui.text("Chưa có thông tin liên hệ.", 14f, ui.muted).apply {
                setPadding(0, ui.px(8), 0, ui.px(8)) })
            else rows.forEach { (k, v) -> kv(this, k, v) }
        }
        // Thiết bị & vị trí
        val devRows = visitor?.let(CustomerHelper::deviceRows) ?: emptyList()
        // Unlike the info card, this whole section is left out when there is no visitor or it
        // yields no device rows.
        if (devRows.isNotEmpty()) section("Thiết bị & vị trí").apply {
            devRows.forEach { (k, v) -> kv(this, k, v, copy = false) } }
        // Lịch sử hội thoại
        box.addView(ui.text("Lịch sử hội thoại", 13f, ui.muted, bold = true).apply {
            setPadding(0, ui.px(18), 0, ui.px(6)) }, LayoutParams(-1, -2))
        histBox.orientation = VERTICAL
        histBox.background = ui.shape(ui.card, 14, ui.line)
        histBox.setPadding(ui.px(14), ui.px(6), ui.px(14), ui.px(6))
        box.addView(histBox, LayoutParams(-1, -2))
        // Trang đã xem
        box.addView(ui.text("Trang đã xem", 13f, ui.muted, bold = true).apply {
            setPadding(0, ui.px(18), 0, ui.px(6)) }, LayoutParams(-1, -2))
        pagesBox.orientation = VERTICAL
        pagesBox.background = ui.shape(ui.card, 14, ui.line)
        pagesBox.setPadding(ui.px(14), ui.px(6), ui.px(14), ui.px(6))
        box.addView(pagesBox, LayoutParams(-1, -2))
        // Mở bản web để SỬA hồ sơ khách
        box.addView(ui.text("Mở hội thoại bản web", 13.5f, ui.red, bold = true).apply {
            // This screen is view only, so editing is reached by opening the web version for cid
            // through Host.
            setPadding(0, ui.px(20), 0, ui.px(8)); setOnClickListener { host.openWeb(cid) }
            contentDescription = "Mở bản web để sửa thông tin khách" },
            LayoutParams(-1, -2))
    }

    /**
     * Adds NEW_TASK because it starts the activity from the view's context. If startActivity
     * throws, for example when no app handles the dial, Zalo or mailto intent, it shows a toast
     * instead.
     */
    private fun launch(i: Intent) { try { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (_: Exception) { Toast.makeText(context, "Máy không có ứng dụng phù hợp.", Toast.LENGTH_SHORT).show() } }

    /**
     * Clears the given card first, so the single message replaces the loading note, old rows or an
     * earlier error. The parameter box hides the field of the same name.
     */
    private fun note(box: LinearLayout, s: String) {
        box.removeAllViews(); box.addView(ui.text(s, 14f, ui.muted).apply { setPadding(0, ui.px(8), 0, ui.px(8)) })
    }

    /**
     * Must be called after construction to load data. It sends two separate requests whose
     * callbacks may arrive in either order; each touches only its own card.
     */
    fun start() {
        // A missing customer, or a blank id, means no request is made and the history card keeps a
        // note instead.
        val customerId = cust?.id ?: ""
        // The history is requested by the customer's id, and cid is passed along to CustomerHelper.history.
        if (customerId.isEmpty()) note(histBox, "Chưa xác định được khách.") else repo.contactHistory(customerId) { r ->
            when (r) {
                is Rs.Ok -> paintHistory(CustomerHelper.history(r.v, cid))
                is Rs.Auth -> host.authLost()
                is Rs.Err -> note(histBox, r.msg)
                Rs.Net -> note(histBox, "Không có mạng — không tải được lịch sử.")
            }
        }
        // Customers from other channels have no visitor id, so no page-view request is made and
        // the card explains why.
        val vid = visitor?.id ?: ""
        if (vid.isEmpty()) note(pagesBox, "Khách này chưa có dữ liệu truy cập web (khách từ kênh khác).")
        else repo.pageViews(vid) { r ->
            when (r) {
                is Rs.Ok -> paintPages(CustomerHelper.collapse(r.v))
                is Rs.Auth -> host.authLost()
                // 403 → tính năng chưa bật, hiện lời giải thích
                is Rs.Err -> note(pagesBox, if (r.code == 403) "Chưa bật tính năng Giám sát khách trên website này." else r.msg)
                // Rs.Net is matched as a single object, while Ok, Auth and Err are matched by type
                // to reach their data.
                Rs.Net -> note(pagesBox, "Không có mạng — không tải được trang đã xem.")
            }
        }
    }

    private fun paintHistoryLoading() = note(histBox, "Đang tải…")
    private fun paintPagesLoading() = note(pagesBox, "Đang tải…")

    /**
     * The list comes from CustomerHelper.history, which receives the current cid. An empty list
     * ends with a note saying there are no other conversations.
     */
    private fun paintHistory(rows: List<Conv>) {
        histBox.removeAllViews()
        if (rows.isEmpty()) { note(histBox, "Khách chưa có hội thoại nào khác."); return }
        for (c in rows) {
            histBox.addView(LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(0, ui.px(8), 0, ui.px(8)); isClickable = true
                // Tapping a row hands its conversation id to Host, which decides what to open.
                setOnClickListener { host.openConv(c.id) }
                contentDescription = "${Fmt.channelName(c.channel)}, ${CustomerHelper.historyStatus(c)}. ${c.preview}"
                addView(LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    // The channel pill uses white text on the channel's own color, followed by the
                    // status, which stretches, and then the short time.
                    addView(ui.pill(Fmt.channelName(c.channel), 0xFFFFFFFF.toInt(), ui.channelColor(c.channel)))
                    addView(ui.text("  " + CustomerHelper.historyStatus(c), 12.5f, ui.muted),
                        LayoutParams(0, -2, 1f))
                    addView(ui.text(Fmt.short(c.lastAt), 12f, ui.muted)) })
                // The preview is cut to two lines, and "(chưa có tin)" is shown when it is blank.
                addView(ui.text(c.preview.ifBlank { "(chưa có tin)" }, 14f, ui.ink).apply {
                    maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
                    setPadding(0, ui.px(3), 0, 0) })
            }, LayoutParams(-1, -2))
            // Đường kẻ sau mỗi mục
            histBox.addView(ui.divider(), LayoutParams(-1, ui.px(1)))
        }
    }

    /**
     * Each pair is a page and a count from CustomerHelper.collapse. An empty list shows a note
     * that data is kept for 30 days.
     */
    private fun paintPages(rows: List<Pair<PageView, Int>>) {
        pagesBox.removeAllViews()
        if (rows.isEmpty()) { note(pagesBox, "Chưa ghi nhận trang nào (dữ liệu giữ 30 ngày)."); return }
        // Only the first 30 pairs are drawn; any further pairs are dropped without a note.
        for ((p, n) in rows.take(30)) {
            pagesBox.addView(LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(0, ui.px(8), 0, ui.px(8))
                // Chạm = sao chép địa chỉ trang
                isClickable = true
                setOnClickListener {
                    context.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText("url", p.url))
                    Toast.makeText(context, "Đã sao chép địa chỉ trang", Toast.LENGTH_SHORT).show()
                }
                contentDescription = "${CustomerHelper.pageLabel(p)}. Chạm để sao chép địa chỉ"
                // The count suffix appears only above one; for example, n = 3 gives "label ×3",
                // while n = 1 gives just the label.
                addView(ui.text(CustomerHelper.pageLabel(p) + (if (n > 1) " ×$n" else ""), 14.5f, ui.ink).apply {
                    maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END })
                // Second line: the shortened URL and the full time of p.at, kept to one ellipsized
                // line.
                addView(ui.text("${CustomerHelper.shortUrl(p.url)} · ${Fmt.full(p.at)}", 12f, ui.muted).apply {
                    maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
            }, LayoutParams(-1, -2))
            pagesBox.addView(ui.divider(), LayoutParams(-1, ui.px(1)))
        }
    }
}
