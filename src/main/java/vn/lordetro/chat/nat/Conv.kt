/*
 * Converts conversation records between JSON and an immutable value. `from` reads flat keys plus a
 * nested contact object, and `toJson` writes that same layout back. `list` turns an array into
 * conversations, skipping ones without ids.
 */
package vn.lordetro.chat.nat

import org.json.JSONArray
import org.json.JSONObject

data class Conv(
    val id: String, val status: String, val channel: String, val subject: String,
    val lastAt: String, val preview: String, val lastSender: String, val unread: Int,
    val seqLast: Int, val assigneeId: String, val assigneeName: String,
    val name: String, val phone: String, val email: String,
    val smsClass: String, val smsReason: String, val needHuman: Boolean, val priority: Int,
) {
    /**
     * Picks the first non-blank of name, phone and email, else a fixed placeholder.
     * Whitespace-only values count as missing, so name "  " with phone "123" gives "123".
     */
    val title: String get() = name.ifBlank { phone.ifBlank { email.ifBlank { "Khách" } } }
    /**
     * Writes the keys `from` reads, with the contact fields nested, so a `toJson`/`from` round
     * trip keeps every field.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("status", status).put("channel", channel).put("subject", subject)
        .put("last_msg_at", lastAt).put("last_msg_preview", preview).put("last_msg_sender", lastSender)
        .put("unread", unread).put("seq_last", seqLast)
        .put("assignee_id", assigneeId).put("assignee_name", assigneeName)
        .put("sms_class", smsClass).put("sms_reason", smsReason)
        .put("need_human", needHuman).put("priority", priority)
        .put("contact", JSONObject().put("name", name).put("phone", phone).put("email", email))

    companion object {
        // Gives "" for a missing object, an absent key or a JSON null, so text fields are never
        // null.
        private fun optText(o: JSONObject?, k: String) = if (o == null || o.isNull(k)) "" else o.optString(k, "")
        // Absent numbers become 0 and need_human becomes false. An absent status or channel falls
        // back to "open" or "web".
        fun from(j: JSONObject): Conv {
            val c = j.optJSONObject("contact")
            return Conv(
                id = j.optString("id"), status = j.optString("status", "open"),
                channel = j.optString("channel", "web"), subject = optText(j, "subject"),
                lastAt = optText(j, "last_msg_at"), preview = optText(j, "last_msg_preview"),
                lastSender = optText(j, "last_msg_sender"), unread = j.optInt("unread"),
                seqLast = j.optInt("seq_last"), assigneeId = optText(j, "assignee_id"),
                assigneeName = optText(j, "assignee_name"),
                name = optText(c, "name"), phone = optText(c, "phone"), email = optText(c, "email"),
                smsClass = optText(j, "sms_class"), smsReason = optText(j, "sms_reason"),
                needHuman = j.optBoolean("need_human"), priority = j.optInt("priority"),
            )
        }
        // A null array gives an empty list. Non-object entries and records with an empty id are
        // dropped, so [{"id":"a"}, 5, {}] yields one conversation.
        fun list(a: JSONArray?): List<Conv> = if (a == null) emptyList()
            else (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::from)?.takeIf { c -> c.id.isNotEmpty() } }
    }
}
