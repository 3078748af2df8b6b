/*
 * Turns customer, visitor and page-view JSON into CustomerInfo, VisitorInfo and PageView models,
 * then turns those models into labelled rows and short strings for the conversation details
 * screen. Every text field goes through s, so a missing key and a JSON null both become "", and
 * counts default to 0. The row builders then treat "" and 0 as no value. The page helpers work on
 * the list that parsePages returns: collapse merges repeats and pageLabel chooses the text shown
 * for each entry.
 */
package vn.lordetro.chat.nat

import org.json.JSONArray
import org.json.JSONObject

// chi tiết khách ở màn hội thoại — chỉ-đọc. Trường nào trống thì row đó ẩn hẳn
// (xem infoRows/deviceRows lọc theo giá trị). Mọi hàm ở đây là hàm thuần
// (JSON → model → dòng hiển thị), không có đường ghi.
object CustomerHelper {
    const val READ_ONLY = true

    /**
     * The isNull check makes a JSON null read as "", the same as a missing key.
     */
    private fun s(o: JSONObject?, k: String) = if (o != null && !o.isNull(k)) o.optString(k, "") else ""

    /**
     * A null object gives null, not an empty CustomerInfo. Channel entries that read as empty are
     * dropped, so ["a", "", "b"] becomes ["a", "b"], and a missing array becomes an empty list.
     */
    fun parseCustomer(ct: JSONObject?): CustomerInfo? {
        if (ct == null) return null
        val chans = ct.optJSONArray("channels")
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }
            ?: emptyList()
        // The count comes from optInt, so a missing or non-numeric chats_count becomes 0, which
        // infoRows then hides.
        return CustomerInfo(
            id = s(ct, "id"),
            name = s(ct, "name"),
            phone = s(ct, "phone"),
            email = s(ct, "email"),
            code = s(ct, "display_code"),
            job = s(ct, "job_title"),
            channels = chans,
            chats = ct.optInt("chats_count"),
            firstSeen = s(ct, "first_seen_at"),
        )
    }

    /**
     * A null object gives null. A missing page_views_total reads as 0 through optInt.
     */
    fun parseVisitor(v: JSONObject?): VisitorInfo? {
        if (v == null) return null
        return VisitorInfo(
            id = s(v, "id"),
            device = s(v, "device"),
            browser = s(v, "browser"),
            os = s(v, "os"),
            country = s(v, "country"),
            city = s(v, "city"),
            lang = s(v, "lang"),
            pageViews = v.optInt("page_views_total"),
            firstSeen = s(v, "first_seen_at"),
        )
    }

    // lịch sử xem trang web (page_views[]), bỏ mục không có url
    fun parsePages(a: JSONArray?): List<PageView> {
        // A null array gives an empty list, the same result as an array with no usable entries.
        if (a == null) return emptyList()
        // Entries that are not objects are skipped before the url filter.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            PageView(s(it, "url"), s(it, "title"), s(it, "referrer"), s(it, "at"))
        }.filter { p -> p.url.isNotEmpty() }
    }

    // tên hiển thị: tên khách → mã khách → số ĐT → email → "Khách"
    fun displayName(c: CustomerInfo): String = c.name.ifBlank {
        // This runs only when the name is blank. For example, a blank name and code with phone
        // "0901" gives "0901".
        when {
            // A code gets the "Khách " prefix, while phone and email are shown as they are.
            c.code.isNotBlank() -> "Khách ${c.code}"
            c.phone.isNotBlank() -> c.phone
            c.email.isNotBlank() -> c.email
            else -> "Khách"
        }
    }

    // hàng thông tin khách — chỉ trường có giá trị
    fun infoRows(c: CustomerInfo): List<Pair<String, String>> = buildList {
        // Rows keep this fixed order. Any row whose formatted text is blank is dropped after
        // building, which is why zero counts below are mapped to "" to hide them.
        add("Số điện thoại" to CallDialHelper.prettyPhone(c.phone))
        add("Email" to c.email)
        add("Chức danh" to c.job)
        add("Mã khách" to c.code)
        // Each channel is mapped through Fmt.channelName before joining. An empty list joins to
        // "", so the row is dropped.
        add("Kênh" to c.channels.joinToString(", ") { Fmt.channelName(it) })
        add("Số hội thoại" to if (c.chats > 0) c.chats.toString() else "")
        add("Lần đầu gặp" to Fmt.full(c.firstSeen))
    }.filter { it.second.isNotBlank() }

    /**
     * Rows follow the same rule as infoRows: a blank value drops the row, and a page view count of
     * 0 is turned into "" so that it hides.
     */
    fun deviceRows(v: VisitorInfo): List<Pair<String, String>> = buildList {
        add("Thiết bị" to v.device)
        add("Trình duyệt" to v.browser)
        add("Hệ điều hành" to v.os)
        add("Quốc gia" to v.country)
        add("Thành phố" to v.city)
        add("Ngôn ngữ" to v.lang)
        add("Lượt xem trang" to if (v.pageViews > 0) v.pageViews.toString() else "")
        add("Lần đầu truy cập" to Fmt.full(v.firstSeen))
    }.filter { it.second.isNotBlank() }

    // các hội thoại khác hội thoại đang mở, mới nhất trước, tối đa 20
    fun history(rows: List<Conv>, currentId: String): List<Conv> =
        rows.filter { it.id != currentId }
            .sortedByDescending { Fmt.parse(it.lastAt)?.epochSecond ?: 0L }
            .take(20)

    // trạng thái vòng đời -> tiếng Việt
    fun historyStatus(c: Conv): String = when (c.status) {
        "open" -> "Mở"
        "pending" -> "Chờ"
        "closed" -> "Đã đóng"
        "spam" -> "Spam"
        "trash" -> "Rác"
        else -> c.status
    }

    // bỏ scheme/www cho gọn khi hiện URL, dài hơn 60 ký tự thì cắt còn 57 + "…".
    fun shortUrl(u: String): String {
        val t = u.removePrefix("https://").removePrefix("http://").removePrefix("www.")
        // A 61-character result becomes its first 57 characters plus "…", which makes 58
        // characters in all.
        return if (t.length > 60) t.take(57) + "…" else t
    }

    /**
     * A non-blank title wins. Otherwise the URL is shortened the same way as in shortUrl.
     */
    fun pageLabel(p: PageView): String = p.title.ifBlank { shortUrl(p.url) }

    // gộp các trang liên tiếp cùng URL thành 1 dòng kèm số lần xem.
    fun collapse(pages: List<PageView>): List<Pair<PageView, Int>> {
        val out = mutableListOf<Pair<PageView, Int>>()
        for (p in pages) {
            val last = out.lastOrNull()
            // Only neighbours merge: A, A, B, A gives (A, 2), (B, 1), (A, 1). The first view of
            // each run is kept.
            if (last != null && last.first.url == p.url) {
                // The last pair is replaced with a new one, which keeps the earlier PageView and
                // adds one to its count.
                out[out.size - 1] = last.first to (last.second + 1)
            } else {
                out.add(p to 1)
            }
        }
        return out
    }
}
