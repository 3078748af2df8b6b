package vn.lordetro.chat.nat

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logic thuần (không UI) của tính năng Gọi điện & Mẫu nội dung.
 */
object CallDialHelper {

    /** JS đọc trạng thái nút mute / hold trong cuộc gọi (JSON: muted, held, has). */
    const val JS_CALL_FLAGS =
        "(function(){var m=document.querySelector('[data-act=ph-mute]'),h=document.querySelector('[data-act=ph-hold]');return JSON.stringify({muted:!!(m&&m.getAttribute('aria-pressed')==='true'),held:!!(h&&h.getAttribute('aria-pressed')==='true'),has:!!m})})()"

    val CALL_FILTERS: List<Pair<String, String>> = listOf(
        "all" to "Tất cả", "missed" to "Nhỡ", "in" to "Đến", "out" to "Đi", "mine" to "Của tôi",
    )
    /**
     * Biến động cho tính năng mẫu nội dung.
     */
    val SHORTCUT_VARS: List<String> = listOf("{ten_khach}", "{ten_nhan_vien}", "{ten_site}")
    const val MAX_PICK = 10

    /**
     * The isNull check keeps a JSON null from coming back as the text "null". A null object yields
     * "".
     */
    private fun s(obj: JSONObject?, k: String): String =
        if (obj != null && !obj.isNull(k)) obj.optString(k, "") else ""

    /** Parse mảng cuộc gọi. Bỏ dòng thiếu id. */
    fun parseCalls(a: JSONArray?): List<CallRow> {
        if (a == null) return emptyList()
        val out = ArrayList<CallRow>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // Rows whose id is missing, null or empty are skipped, while other fields default to
            // "" or 0.
            val id = s(o, "id"); if (id.isEmpty()) continue
            val c = o.optJSONObject("contact"); val u = o.optJSONObject("user")
            out.add(CallRow(
                id = id, direction = s(o, "direction"), status = s(o, "status"),
                from = s(o, "from"), to = s(o, "to"), durationS = o.optInt("duration_s", 0),
                startedAt = s(o, "started_at"), contactName = s(c, "name"), contactPhone = s(c, "phone"),
                convId = s(o, "conversation_id"), userName = s(u, "name"),
                preview = s(o, "last_msg_preview"),
            ))
        }
        return out
    }

    /** Param danh sách cuộc gọi — theo bộ lọc + cursor + số dòng. */
    fun callParams(filter: String, before: String?, limit: Int = 30): String {
        val p = StringBuilder("limit=$limit")
        // "all" and any unknown filter add no extra parameter.
        when (filter) {
            "missed" -> p.append("&status=missed")
            "in" -> p.append("&dir=in")
            "out" -> p.append("&dir=out")
            "mine" -> p.append("&mine=1")
        }
        // The cursor is URL-encoded, and a null or empty cursor is left out so the first page is
        // requested.
        if (!before.isNullOrEmpty()) p.append("&before=").append(URLEncoder.encode(before, "UTF-8"))
        return p.toString()
    }

    /** "45 giây" / "2 phút 13 giây" / "1 giờ 2 phút"; <=0 = "0 giây". */
    fun fmtDur(s: Int): String = when {
        s <= 0 -> "0 giây"
        s < 60 -> "$s giây"
        // Seconds are dropped once the duration reaches an hour, so 3725 gives "1 giờ 2 phút".
        s >= 3600 -> "${s / 3600} giờ ${(s % 3600) / 60} phút"
        else -> "${s / 60} phút ${s % 60} giây"
    }
    /** Đồng hồ đếm cuộc gọi: mm:ss, quá 1h thì h:mm:ss. */
    fun fmtClock(sec: Long): String {
        val m = sec / 60; val r = sec % 60
        // For example, 3725 gives "1:02:05" and 125 gives "02:05".
        return if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, (sec % 3600) / 60, r) else "%02d:%02d".format(m, r)
    }

    fun statusLabel(r: CallRow): String = when (r.status) {
        "answered" -> "Đã nghe · " + fmtDur(r.durationS)
        "missed" -> if (r.direction == "out") "Không bắt máy" else "Cuộc gọi nhỡ"
        "rejected" -> "Đã từ chối"
        "busy" -> "Máy bận"
        "failed" -> "Gọi lỗi"
        "ringing" -> "Đang đổ chuông"
        "talking" -> "Đang nói chuyện"
        "voicemail" -> "Hộp thư thoại"
        else -> r.status
    }

    fun dirLabel(r: CallRow): String = when (r.direction) {
        "out" -> "Đi"; "in" -> "Đến"; "internal" -> "Nội bộ"; else -> r.direction
    }
    /** Mũi tên hướng cuộc gọi. Cuộc gọi vào, hoặc nhỡ mà không phải gọi ra → ↙. */
    fun dirArrow(r: CallRow): String = when {
        (r.missed && r.direction != "out") || r.direction == "in" -> "↙"
        r.direction == "out" -> "↗"
        else -> "↔"
    }

    /**
     * Chuẩn hoá số bàn phím/click-gọi:
     * +84xxxxxxxxx / 84xxxxxxxxx  → 0xxxxxxxxx; chỉ giữ 0-9, `*`, `#`.
     */
    fun normDial(x: String): String {
        val t = x.replace(Regex("[^0-9+*#]"), "")
        val v = when {
            t.startsWith("+84") -> "0" + t.substring(3)
            // Only a full national number (84 plus 9–10 digits) is rewritten, so short internal
            // extensions that begin with 84 stay as typed. For example, "84912345678" becomes
            // "0912345678".
            t.matches(Regex("^84\\d{9,10}$")) -> "0" + t.substring(2)
            else -> t
        }
        // Any '+' left after the prefix rewrite is dropped, so "+1555" becomes "1555".
        return v.replace("+", "")
    }

    /** Số gọi được: nội bộ 2–6 số, hoặc số VN 0[1-9]\d{8,9} (10–11 số). */
    fun dialValid(x: String): Boolean {
        val v = normDial(x)
        // normDial keeps '*' and '#', and neither pattern accepts them, so codes like "*12" are
        // never dialable.
        return v.matches(Regex("^\\d{2,6}$")) || v.matches(Regex("^0[1-9]\\d{8,9}$"))
    }

    /**
     * The length is taken after normalisation and counts '*' and '#', so anything longer than the
     * 6-character internal range counts as external.
     */
    fun isExternal(x: String): Boolean = normDial(x).length > 6

    /** Bàn phím: thêm 1 phím (giới hạn 20 ký tự, chỉ 0-9 * # +). */
    fun padPress(cur: String, k: Char): String =
        if (cur.length < 20 && k in "0123456789*#+") cur + k else cur

    /** Bàn phím: xoá 1 (backspace). */
    fun padBack(cur: String): String = if (cur.isNotEmpty()) cur.dropLast(1) else cur

    /** Hiển thị số 10–11 số bắt đầu bằng 0 (0ddd ddd ddd…) cho dễ đọc. Số khác giữ nguyên. */
    fun prettyPhone(x: String): String {
        val t = x.replace(Regex("[^0-9+*#]"), "")
        // Digits are grouped 4-3-rest, so "0912345678" gives "0912 345 678".
        return if (t.matches(Regex("^0\\d{9,10}$"))) "${t.substring(0, 4)} ${t.substring(4, 7)} ${t.substring(7)}" else t
    }

    // ── Escape JS an toàn (dùng JSONObject.quote → chống chèn đoạn mã vào WebView).
    private fun q(s: String): String = JSONObject.quote(s)

    /**
     * JS gọi chat-core WebView: dựng `<button>` ẩn mang data-* rồi click.
     * `v` = số đã chuẩn hoá, `n` = tên, `c` = conversation_id (chỉ thêm khi không rỗng).
     */
    fun jsClickCall(phone: String, name: String = "", conv: String = ""): String =
        "(function(){var b=document.createElement('button');b.hidden=true;b.dataset.act='ph-clickcall';" +
        "b.dataset.v=${q(normDial(phone))};" +
        (if (name.isNotBlank()) "b.dataset.n=${q(name)};" else "") +
        (if (conv.isNotBlank()) "b.dataset.c=${q(conv)};" else "") +
        "document.body.appendChild(b);b.click();b.remove();return 'ok';})()"

    /**
     * JS điều khiển core trong cuộc gọi.
     * DTMF (ph-dtmf) dựng `<button data-act="ph-dtmf" data-v=…>` ẩn rồi click; hành động khác
     * click nút có data-act tương ứng ('no' nếu không có nút).
     */
    fun jsInCall(act: String, v: String = ""): String =
        if (act == "ph-dtmf")
            "(function(){var b=document.createElement('button');b.hidden=true;b.dataset.act='ph-dtmf';" +
            "b.dataset.v=${JSONObject.quote(v)};document.body.appendChild(b);b.click();b.remove();return 'ok'})()"
        else
            "(function(){var b=document.querySelector('[data-act=$act]');if(b){b.click();return 'ok'}return 'no'})()"

    /**
     * Giới 10 file & bỏ file 0B / quá 10MB. Trả (lấy, số-bỏ).
     */
    fun <T> limitPick(all: List<T>, sizeOf: (T) -> Long): Pair<List<T>, Int> {
        // Files of 0 bytes or over 10 MiB are removed before the cap of MAX_PICK is applied. The
        // skipped count therefore mixes both causes: with 12 files and one empty, 10 are kept and
        // 2 are skipped.
        val kept = all.filter { sizeOf(it) in 1..MAX_FILE }.take(MAX_PICK)
        return kept to (all.size - kept.size)
    }
    fun pickSummary(n: Int, skipped: Int): String =
        "Gửi $n tệp" + (if (skipped > 0) " (bỏ $skipped tệp quá lớn/quá nhiều)" else "")

    /** Chuẩn hoá phím tắt: chữ thường, không dấu, [a-z0-9_-], tối đa 64. */
    fun shortcutCode(raw: String): String =
        fold(raw).replace(Regex("[^a-z0-9_-]+"), "-").trim('-').take(64)

    /** Bỏ dấu chuỗi đã trim. */
    private fun fold(t: String) = ChatHelper.fold(t.trim())

    /** Validate mẫu trước khi gửi. Trả lỗi tiếng Việt, hoặc null nếu OK. */
    fun validateShortcut(code: String, body: String): String? = when {
        // The code is checked after normalisation, so raw input like "!!!" fails because it folds
        // to nothing.
        shortcutCode(code).isEmpty() -> "Mã gõ tắt chỉ gồm chữ không dấu, số, - và _ (ví dụ: chao, gia-ve)."
        body.isBlank() -> "Nhập nội dung mẫu."
        // The limit applies to the trimmed body, so surrounding whitespace does not count.
        body.trim().length > 5000 -> "Nội dung tối đa 5000 ký tự."
        else -> null
    }
}
