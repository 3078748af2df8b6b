package vn.lordetro.chat.nat

import java.time.Duration
import java.time.Instant

import org.json.JSONObject

// hộp thư SMS: tab + tìm + spam + OTP.
object SmsInboxHelper {

    val KINDS = listOf(
        "" to "Tất cả", "customer" to "Khách", "otp" to "OTP",
        "system" to "Nhà mạng", "spam" to "Spam",
    )

    /**
     * The empty kind is labelled "Khách" here, while KINDS names it the all tab. Unknown kinds
     * come back unchanged.
     */
    fun kindLabel(k: String) = when (k) {
        "customer" -> "Khách"; "otp" -> "OTP"; "system" -> "Nhà mạng"; "spam" -> "Spam"; "" -> "Khách"
        else -> k
    }

    // người gửi = name / SĐT / email đầu tiên không trống, không có thì subject
    fun sender(c: Conv): String {
        // The order is name, then phone, then email. Subject is used only when all three are
        // blank.
        val raw = listOf(c.name, c.phone, c.email).firstOrNull { it.isNotBlank() } ?: c.subject
        val s = raw.removePrefix("brand:")
        return s.ifBlank { "Không rõ người gửi" }
    }

    fun otpOf(c: Conv): String = if (c.smsClass == "otp") Fmt.otp(c.preview) else ""

    // OTP còn hiệu lực = tin gần nhất trong maxAgeSec (mặc định 10 phút, cho lệch tới -60 giây).
    // Quá hạn → coi là không có OTP.
    fun fresh(c: Conv, now: Instant = Instant.now(), maxAgeSec: Long = 10 * 60L): Boolean {
        val last = Fmt.parse(c.lastAt) ?: return false
        val age = Duration.between(last, now).seconds
        // Both bounds are inclusive: a message 600 seconds old is fresh and 601 is not. A time up
        // to 60 seconds ahead of now still counts. An unparseable lastAt is never fresh.
        return age in -60..maxAgeSec
    }

    // cặp (hội thoại OTP đầu tiên còn hiệu lực, mã OTP).
    fun latestOtp(rows: List<Conv>, now: Instant = Instant.now()): Pair<Conv, String>? {
        // The first match in row order wins, because rows are not sorted here.
        for (c in rows) {
            val o = otpOf(c)
            if (o.isNotEmpty() && fresh(c, now)) return c to o
        }
        return null
    }

    fun ago(iso: String, now: Instant = Instant.now()): String {
        val t = Fmt.parse(iso) ?: return ""
        val d = Duration.between(t, now).seconds
        return when {
            d < 45 -> "vừa xong"
            // Ages of 45–59 seconds give 0 minutes, so the count is raised to 1. A future time
            // gives a negative age and falls into "vừa xong".
            d < 3600 -> "${maxOf(1, d / 60)} phút trước"
            d < 86400 -> "${d / 3600} giờ trước"
            else -> Fmt.short(iso, now)
        }
    }

    // số unread theo tab, lấy từ meta
    fun unread(meta: JSONObject?, k: String): Int {
        if (meta == null) return 0
        return if (k.isEmpty()) {
            // The all tab counts unread from customer and otp only, while total also adds system.
            listOf("customer", "otp").sumOf { meta.optJSONObject(it)?.optInt("unread") ?: 0 }
        } else if (k == "spam") {
            0 // tab spam không đếm unread
        } else {
            meta.optJSONObject(k)?.optInt("unread") ?: 0
        }
    }

    fun total(meta: JSONObject?, k: String): Int {
        if (meta == null) return 0
        return if (k.isEmpty()) {
            listOf("customer", "otp", "system").sumOf { meta.optJSONObject(it)?.optInt("total") ?: 0 }
        } else {
            meta.optJSONObject(k)?.optInt("total") ?: 0
        }
    }

    // hành động theo hội thoại: "read" khi còn tin chưa đọc. Spam thì chỉ hiện
    // "Không phải spam", còn lại trust/spam/block.
    fun actions(c: Conv): List<Pair<String, String>> {
        val l = mutableListOf<Pair<String, String>>()
        if (c.unread > 0) l += "read" to "Đánh dấu đã đọc"
        if (c.smsClass == "spam" || c.status == "spam") l += "notspam" to "Không phải spam"
        else {
            l += "trust" to "Tin tưởng"
            l += "spam" to "Báo spam"
            l += "block" to "Chặn người gửi"
        }
        return l
    }

    fun doneText(act: String) = when (act) {
        "trust" -> "Đã tin tưởng người gửi"; "untrust" -> "Đã bỏ tin tưởng người gửi"
        "spam" -> "Đã báo spam"; "notspam" -> "Đã đánh dấu không phải spam"
        "block" -> "Đã chặn người gửi"; else -> "Xong"
    }

    // tối đa 30 hội thoại chưa đọc để "Đánh dấu tất cả đã đọc".
    fun readAllTargets(rows: List<Conv>): List<Conv> =
        rows.filter { it.unread > 0 }.take(30)

    // bộ lọc danh sách SMS theo tab + từ khoá
    fun filter(kind: String, q: String, unreadOnly: Boolean) = Filter(
        view = "sms", unread = unreadOnly,
        q = q.trim(), smsk = kind,
    )
}
