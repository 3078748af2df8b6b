/*
 * Parses ISO timestamps and formats them in the Asia/Ho_Chi_Minh zone as list labels, full stamps,
 * hour-minute or day strings, returning "" for blank or unparseable input. It also pulls a 4–8
 * digit OTP from message text and maps channel keys to display labels.
 */
package vn.lordetro.chat.nat

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Định dạng thời gian + OTP + channel label. */
object Fmt {
    private val zone = ZoneId.of("Asia/Ho_Chi_Minh")
    private val hm = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
    private val dm = DateTimeFormatter.ofPattern("dd/MM").withZone(zone)
    private val full = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(zone)

    fun parse(iso: String): Instant? {
        if (iso.isBlank()) return null
        // The OffsetDateTime fallback covers offset strings that Instant.parse rejects. Any
        // failure yields null.
        return try { Instant.parse(iso) }
        catch (_: Exception) { try { OffsetDateTime.parse(iso).toInstant() } catch (_: Exception) { null } }
    }

    /** Nhãn ngắn: hôm nay → "09:40"; khác năm → "12/06/26"; còn lại "13/06". */
    fun short(iso: String, now: Instant = Instant.now()): String {
        val t = parse(iso) ?: return ""
        // Both dates are taken in the local zone, so "today" follows Vietnam midnight, not UTC.
        val d = t.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        return when {
            d == today -> hm.format(t)
            // For example, a 2025 date seen in 2026 gives "12/06/25".
            d.year != today.year -> dm.format(t) + "/" + (d.year % 100)
            else -> dm.format(t)
        }
    }

    fun full(iso: String): String = parse(iso)?.let { full.format(it) } ?: ""

    /** "15:53" từ iso — chỉ giờ. */
    fun hm(iso: String): String = parse(iso)?.let { hm.format(it) } ?: ""

    /** "09/05/2026" (dd/MM/yyyy). */
    fun day(iso: String): String { val t = parse(iso) ?: return ""
        return dm.format(t) + "/" + t.atZone(zone).year }

    /** Mã OTP tự bóc: 4–8 chữ số sau từ khoá OTP; không có thì lấy dãy 4–8 chữ số đầu tiên. */
    fun otp(body: String): String {
        // A keyword, then up to 30 non-digits, then a digit run not touching other digits. For
        // example, "OTP: 123456" gives "123456".
        val m = Regex("""(?:otp|m[aã]\s*(?:x[aá]c\s*(?:th[uư]c|minh|nh[aậ]n)|k[ií]ch\s*ho[aạ]t|[dđ][aă]ng\s*nh[aậ]p|b[aả]o\s*m[aậ]t|pin)?|code|c[oó]\s*m[aã])[^\d]{0,30}(?<!\d)(\d{4,8})(?!\d)""",
            RegexOption.IGNORE_CASE).find(body)
        if (m != null) return m.groupValues[1]
        // Digits next to '.' or ',' are skipped, so amounts like "1.500.000" are not taken.
        return Regex("""(?<![\d.,])(\d{4,8})(?![\d.,])""").find(body)?.groupValues?.get(1) ?: ""
    }

    /**
     * A linked map keeps this insertion order when iterated.
     */
    val CHANNELS = linkedMapOf(
        "web" to "Web", "zalo_oa" to "Zalo OA", "zalo_user" to "Zalo cá nhân", "zalo_bot" to "Zalo Bot",
        "messenger" to "Messenger", "instagram" to "Instagram", "telegram" to "Telegram",
        "tiktok" to "TikTok", "email" to "Email", "voice" to "Gọi thoại", "sms" to "SMS", "import" to "Nhập tawk.to")

    /**
     * An unknown key is shown as-is.
     */
    fun channelName(k: String) = CHANNELS[k] ?: k
}
