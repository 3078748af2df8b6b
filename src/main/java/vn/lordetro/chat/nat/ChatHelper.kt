/*
 * Turns server JSON into shortcut, callback-task and invite models, searches shortcuts while
 * ignoring accents, builds the callback chips for a conversation, and assembles multipart upload
 * bodies. fold normalises both the query and the shortcut fields for filter. zaloUrl both builds
 * the link and decides whether chips adds that chip. A Multipart instance keeps one growing
 * buffer, so call field and file in the order the parts should appear, then call bytes to get the
 * body with its closing boundary.
 */
package vn.lordetro.chat.nat

import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Equals 10485760 bytes.
 */
const val MAX_FILE = 10 * 1024 * 1024L // 10MB

object ChatHelper {
    // optStr: JSONObject.optString trả chuỗi "null" khi giá trị là JSON null → cần chặn.
    private fun optStr(o: JSONObject, k: String) = if (o.isNull(k)) "" else o.optString(k, "")

    /**
     * Entries that are not objects, or whose id is empty or null, are skipped; a missing scope
     * defaults to "all", and can_edit is false when absent.
     */
    fun shortcuts(a: JSONArray?): List<Shortcut> {
        if (a == null) return emptyList()
        val out = mutableListOf<Shortcut>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val id = optStr(o, "id"); if (id.isEmpty()) continue
            out.add(Shortcut(id, optStr(o, "code"), optStr(o, "title"), optStr(o, "body"),
                optStr(o, "scope").ifEmpty { "all" }, o.optBoolean("can_edit")))
        }
        return out
    }

    /**
     * Lowercases, decomposes to NFD and strips combining marks, so "Chào" becomes "chao"; đ does
     * not decompose and is mapped to d separately, and lowercasing first lets Đ take the same
     * path.
     */
    fun fold(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").replace('\u0111', 'd')

    fun filter(list: List<Shortcut>, q: String): List<Shortcut> {
        // A leading slash is dropped, so "/abc" and "abc" match alike; an empty query keeps every
        // shortcut, and at most 30 results come back in list order.
        val k = fold(q.trim().removePrefix("/"))
        return list.filter { k.isEmpty() || fold(it.code).contains(k) || fold(it.title).contains(k) }.take(30)
    }

    // === Gọi lại từ đa kênh ===
    fun zaloUrl(p: String?): String {
        // Keeps only digits and plus signs; null gives an empty string.
        var d = p?.replace(Regex("[^\\d+]"), "") ?: ""
        // A leading +84, or a bare 84 followed by at least nine digits, becomes 0, and then any
        // leftover plus is removed; for example, "+84 912 345 678" becomes "0912345678".
        d = d.replace(Regex("^\\+84"), "0")
        d = d.replace(Regex("^84(?=\\d{9})"), "0").replace(Regex("\\D"), "")
        // Fewer than nine digits yields an empty string, which chips treats as meaning there is no
        // link chip.
        return if (d.length >= 9) "https://zalo.me/$d" else ""
    }
    fun telUri(p: String): String = "tel:" + p.replace(Regex("[^\\d+]"), "")

    fun isCall(m: Msg) = m.meta?.optString("type") == "call"
    fun callPhone(msgs: List<Msg>, contactPhone: String): String {
        // A non-blank contact phone wins; otherwise the newest call message whose meta has a
        // non-blank phone is used, found by scanning from the end of the list.
        if (contactPhone.isNotBlank()) return contactPhone
        for (i in msgs.indices.reversed()) {
            val mm = msgs[i]; if (isCall(mm) && !mm.meta?.optString("phone").isNullOrBlank())
                return mm.meta!!.optString("phone")
        }
        return ""
    }
    fun hasCall(msgs: List<Msg>) = msgs.any { isCall(it) }

    // Các chip gọi lại; không có quyền ghi thì không có chip nào.
    fun chips(phone: String, open: CallTask?, inv: InviteState?, canWrite: Boolean, smsNative: Boolean = false): List<Chip> {
        if (!canWrite) return emptyList()
        val o = mutableListOf<Chip>()
        // Invite chips appear only while the customer is online: the waiting label while an invite
        // is pending, otherwise the invite chip with true as its third argument.
        if (inv != null && inv.online) {
            if (inv.pending) o.add(Chip("invite_wait", "Đã mời, chờ khách…"))
            else o.add(Chip("invite", "Gọi lại (khách đang online)", true))
        }
        // Dial gets true as its third argument unless the invite state says online, which includes
        // a null invite.
        if (phone.isNotBlank()) o.add(Chip("dial", "Gọi bằng máy", inv?.online != true))
        // Added unconditionally, so a writable conversation always gets at least this chip.
        o.add(Chip("msg", "Nhắn tin"))
        // smsNative: có SMS native → "Gửi SMS"; không → bản web.
        if (phone.isNotBlank()) o.add(Chip("sms", if (smsNative) "Gửi SMS" else "Gửi SMS (bản web)"))
        if (zaloUrl(phone).isNotEmpty()) o.add(Chip("zalo", "Mở Zalo"))
        // The done chip appears only when an open callback task is passed.
        if (open != null) o.add(Chip("done", "Đã gọi lại"))
        return o
    }

    fun parseCallbacks(a: JSONArray?, cid: String): List<CallTask> {
        if (a == null) return emptyList()
        val out = mutableListOf<CallTask>()
        for (i in 0 until a.length()) {
            // Rows for other conversations are dropped, and a JSON null phone becomes empty rather
            // than the text "null".
            val o = a.optJSONObject(i) ?: continue; if (o.optString("conversation_id") != cid) continue
            out.add(CallTask(o.optString("id"), cid, if (o.isNull("phone")) "" else o.optString("phone")))
        }
        return out
    }

    /**
     * False for null input and when can_reply is missing or false.
     */
    fun canSendFile(ci: JSONObject?) = ci?.optBoolean("can_reply") == true

    // Trạng thái mời gọi (online / đang chờ).
    fun parseInvite(d: JSONObject?) = d?.let { InviteState(it.optBoolean("online"), it.optBoolean("pending")) }

    // Dựng body multipart/form-data.
    class Multipart(val boundary: String = "----hvsc" + UUID.randomUUID().toString().replace("-", "")) {
        /**
         * Holds every part written so far; bytes copies it before appending the closing boundary,
         * so more parts can be added and bytes called again.
         */
        private val buf = ByteArrayOutputStream()
        fun field(k: String, v: String): Multipart {
            // Text is encoded as UTF-8, the default of toByteArray.
            buf.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n").toByteArray())
            return this
        }
        fun file(k: String, name: String, mime: String, data: ByteArray): Multipart {
            // Quotes and line breaks are removed so the filename cannot close the quoted header
            // value or start a new header line.
            val safeName = name.replace("\"", "").replace("\r", "").replace("\n", "")
            buf.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"; filename=\"$safeName\"\r\n" +
                    "Content-Type: $mime\r\n\r\n").toByteArray())
            buf.write(data); buf.write("\r\n".toByteArray()); return this
        }
        fun bytes(): ByteArray {
            val out = ByteArrayOutputStream(); out.write(buf.toByteArray())
            out.write(("--$boundary--\r\n").toByteArray()); return out.toByteArray()
        }
        /**
         * Must be sent as the request Content-Type so the receiver splits the body on the same
         * boundary.
         */
        val contentType get() = "multipart/form-data; boundary=$boundary"
    }
}
