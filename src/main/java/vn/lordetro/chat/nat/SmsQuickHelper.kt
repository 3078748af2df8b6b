/*
 * Turns a server JSON payload into quick-SMS sending options, checks and prepares message text,
 * builds the send request and reads back delivery status and errors. A typical flow is: parseInfo
 * yields an SmsQuickInfo. While the user types, counter, accentWarning and toHint give feedback
 * through prepared, which strips accents with stripVi when accents are not allowed. blocker then
 * decides whether sending may proceed, and sendBody builds the request with a key from newIdem.
 * parseItem, statusLabel, isFinal and isFail follow the returned item. The object holds no mutable
 * state, so its calls need no particular order.
 */
package vn.lordetro.chat.nat

import java.text.Normalizer
import java.util.UUID

import org.json.JSONObject

/**
 * Quick-SMS pure logic: accents, segment count, counter text, phone normalization and hints.
 */
object SmsQuickHelper {
    /**
     * TEXT_MAX is the default length limit when accents are off. ACCENT_MAX is the default when
     * they are on, and it is also the upper clamp for any limit the server sends.
     */
    const val TEXT_MAX = 155
    const val ACCENT_MAX = 612

    val TEMPLATES = listOf(
        "Anh/chi vua goi HVSC, em se goi lai ngay a.",
        "HVSC da nhan duoc cuoc goi cua anh/chi. Anh/chi cho em biet can ho tro gi, em phan hoi som nhat a.",
        "Em la nhan vien HVSC, em vua goi nhung chua lien lac duoc. Anh/chi tien nghe may giup em nhe.",
    )
    val FINAL = setOf("delivered", "failed", "expired", "cancelled", "unconfirmed")
    /**
     * Also matches the empty string. parts uses it to choose GSM-7 or UCS-2 segment sizes.
     */
    private val GSM = Regex("^[A-Za-z0-9 @£\$¥\\n\\r!\"#%&'()*+,\\-./:;<=>?_]*\$")

    /**
     * A null receiver, a missing key or a JSON null all give an empty string, so callers only test
     * isEmpty or isBlank.
     */
    private fun JSONObject?.jsonString(k: String) =
        if (this == null || this.isNull(k)) "" else this.optString(k, "")

    fun stripVi(t: String): String {
        // đ and Đ are mapped explicitly because NFD does not split them into a base letter plus a
        // mark.
        val mapped = t
            .replace('‘', '\'').replace('’', '\'').replace('“', '"').replace('”', '"')
            .replace('–', '-').replace('—', '-').replace("…", "...").replace('\u00A0', ' ')
            .replace('đ', 'd').replace('Đ', 'D')
        // NFD splits a letter such as ế into e plus combining marks, and \p{Mn} removes those
        // marks, so "Việt" becomes "Viet". Anything still outside printable ASCII, newline or
        // carriage return is then dropped.
        val nfd = Normalizer.normalize(mapped, Normalizer.Form.NFD)
        return nfd.replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^\\x20-\\x7e\\n\\r]"), "")
    }

    /** Normalize a VN number to +84 form, or null if it is not a valid mobile/landline number. */
    fun normVnPhone(v: String): String? {
        val s = v.trim()
        val d = s.replace(Regex("\\D+"), "")
        // The "84" prefix is tested before the plus sign. So "+84 912 345 678" gives local
        // "912345678", "0912345678" gives the same, and "+1 555…" returns null.
        val local = when {
            d.startsWith("84") -> d.substring(2)
            s.startsWith("+") -> return null
            d.startsWith("0") -> d.substring(1)
            else -> return null
        }
        // The local part must be nine digits starting with 3, 5, 7, 8 or 9, or ten digits starting
        // with 2.
        if (local.matches(Regex("^[35789]\\d{8}\$")) || local.matches(Regex("^2\\d{9}\$")))
            return "+84$local"
        return null
    }

    fun parseInfo(d: JSONObject?): SmsQuickInfo? {
        if (d == null) return null
        val numbers = mutableListOf<SmsNumber>()
        val narr = d.optJSONArray("numbers")
        // Entries that are not objects or have no id are skipped. A missing sim defaults to 1 and
        // missing flags default to false.
        if (narr != null) for (i in 0 until narr.length()) {
            val o = narr.optJSONObject(i) ?: continue
            val id = o.jsonString("id"); if (id.isEmpty()) continue
            numbers += SmsNumber(
                id = id, label = o.jsonString("label").ifBlank { "Số gửi" },
                sim = o.optInt("sim", 1), enabled = o.optBoolean("enabled"),
                online = o.optBoolean("online"), isDefault = o.optBoolean("default")
            )
        }
        val opts = mutableListOf<SmsToOpt>()
        val oarr = d.optJSONArray("to_options")
        if (oarr != null) for (i in 0 until oarr.length()) {
            val o = oarr.optJSONObject(i) ?: continue
            // A missing "i" falls back to the entry's position in the array.
            opts += SmsToOpt(i = o.optInt("i", i), mask = o.jsonString("mask"), local = o.jsonString("local"))
        }
        val allowAccents = d.optBoolean("allow_accents", false)
        val canCustomTo = d.optBoolean("can_custom_to", false)
        // With accents allowed and no max_len the limit is 612. A server value of 0 is clamped to
        // 1, and 1000 is clamped to 612.
        val maxLen = d.optInt("max_len", if (allowAccents) ACCENT_MAX else TEXT_MAX)
            .coerceIn(1, ACCENT_MAX)
        return SmsQuickInfo(numbers, opts, canCustomTo, maxLen, allowAccents)
    }

    /** Text that will actually be sent (strip accents when not allowed). */
    fun prepared(raw: String, accents: Boolean): String = if (accents) raw else stripVi(raw)

    /** SMS segment count: GSM-7 (160/153) or UCS-2 (70/67). */
    fun parts(t: String): Int {
        val n = t.length; if (n == 0) return 0
        // Adding 152 or 66 before dividing rounds up. For example, 161 GSM characters give 313/153
        // = 2 segments, 307 give 3, and 71 UCS-2 characters give 137/67 = 2.
        if (GSM.matches(t)) { if (n <= 160) return 1; return (n + 152) / 153 }
        if (n <= 70) return 1; return (n + 66) / 67
    }

    fun counter(raw: String, accents: Boolean, max: Int): String {
        val t = prepared(raw, accents)
        // The count uses the prepared text, so characters that stripping removes are not counted.
        val p = parts(t)
        return "${t.length}/$max ký tự" +
            (if (p > 1) " · $p phân đoạn" else "") +
            (if (t.length > max) " — quá dài, hãy rút gọn" else "")
    }

    fun accentWarning(raw: String, accents: Boolean): String {
        if (accents) return ""
        val stripped = stripVi(raw)
        // The preview shows at most 60 characters of the stripped text, followed by an ellipsis
        // when it is longer.
        if (stripped == raw) return ""
        val s = stripped.take(60)
        return "Có dấu/ký tự lạ: sẽ tự chuyển KHÔNG DẤU khi gửi → " +
            s + (if (stripped.length > 60) "…" else "")
    }

    fun toHint(v: String): String {
        val s = v.trim()
        if (s.isEmpty()) return "Nhập số nhận."
        val n = normVnPhone(s) ?: return "Số không hợp lệ (di động 10 số, cố định 11 số, +84…)"
        return "Gửi tới $n"
    }

    /** null = OK to send; otherwise the reason sending is blocked. */
    fun blocker(
        info: SmsQuickInfo, raw: String, toRaw: String?, hasNumber: Boolean
    ): String? {
        if (!hasNumber) return "Chưa có số gửi đang bật."
        // The checks run in this order: an enabled sender, non-empty trimmed text, the length
        // limit on that trimmed text, and then the recipient. An explicit toRaw must normalize;
        // otherwise at least one to_option must exist.
        val text = prepared(raw, info.allowAccents).trim()
        if (text.isEmpty()) return "Nhập nội dung tin."
        if (text.length > info.maxLen)
            return "Tin dài quá ${info.maxLen} ký tự (${text.length})."
        if (toRaw != null) {
            if (normVnPhone(toRaw) == null) return "Số nhận không hợp lệ."
        } else if (info.toOptions.isEmpty()) {
            return "Khách này chưa có số điện thoại hợp lệ."
        }
        return null
    }

    fun sendBody(
        ref: SmsRef, toRaw: String?, toIdx: Int, body: String, numberId: String,
        idem: String
    ): JSONObject = JSONObject().apply {
        if (ref.callId.isNotEmpty()) put("call_id", ref.callId)
        if (ref.gwcallId.isNotEmpty()) put("gwcall_id", ref.gwcallId)
        if (ref.conversationId.isNotEmpty()) put("conversation_id", ref.conversationId)
        // An explicit number is sent trimmed but not normalized. Otherwise the server receives an
        // index into to_options.
        if (toRaw != null) put("to", toRaw.trim()) else put("to_idx", toIdx)
        put("body", body)
        put("number_id", numberId)
        // Only ASCII letters and digits are kept, capped at 40 characters.
        put("idempotency_key", idem.replace(Regex("[^A-Za-z0-9]"), "").take(40))
    }

    fun newIdem(): String =
        UUID.randomUUID().toString().replace("-", "").take(40)

    fun parseItem(d: JSONObject?): SmsItem? {
        // Accepts either a wrapper holding "item" or the item itself. A missing status becomes
        // "queued".
        val o = d?.optJSONObject("item") ?: d ?: return null
        val id = o.jsonString("id"); if (id.isEmpty()) return null
        return SmsItem(
            id = id, status = o.jsonString("status").ifBlank { "queued" },
            error = o.jsonString("error")
        )
    }

    fun statusLabel(st: String) = when (st) {
        "queued" -> "Đang chờ máy gửi…"
        "sent" -> "Đã gửi đi"
        "sending" -> "Đang gửi…"
        "delivered" -> "Đã nhận"
        "unconfirmed" -> "Đã gửi (chưa có báo nhận)"
        "failed" -> "Lỗi"
        "expired" -> "Hết hạn"
        "cancelled" -> "Đã huỷ"
        else -> st
    }

    fun isFinal(st: String) = st in FINAL
    /**
     * delivered and unconfirmed are final but are not failures.
     */
    fun isFail(st: String) = st == "failed" || st == "expired" || st == "cancelled"

    /**
     * A non-blank server message always wins. The built-in texts for 403 and 429 apply only when
     * the message is blank.
     */
    fun errorText(code: Int, msg: String): String = when {
        code == 403 && msg.isBlank() -> "Bạn chỉ được chọn số của khách, không nhập số khác."
        code == 429 && msg.isBlank() -> "Gửi quá nhiều tin trong 1 giờ — thử lại sau."
        msg.isNotBlank() -> msg
        else -> "Không gửi được (lỗi $code)."
    }
}
