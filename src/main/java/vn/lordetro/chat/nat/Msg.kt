/*
 * Converts chat message records to and from org.json objects that use snake_case keys. from reads
 * an object leniently, turning missing or null fields into defaults, and list applies it across an
 * array, while toJson writes the fields back out. pending and failed are neither written nor read,
 * so a round trip through JSON resets both to false.
 */
package vn.lordetro.chat.nat

import org.json.JSONArray
import org.json.JSONObject

/** Bản ghi tin. */
data class Msg(
    val id: String,
    val seq: Int,
    val senderType: String,
    val kind: String,
    val visibility: String,
    val body: String,
    val createdAt: String,
    val senderName: String,
    val outStatus: String,
    val outError: String,
    val atts: List<Att>,
    val cmid: String,
    val pending: Boolean = false,
    val failed: Boolean = false,
    val meta: JSONObject? = null,
) {
    val isNote get() = kind == "note"

    /**
     * A null meta is written as JSONObject.NULL so the key is always present, and from reads it
     * back as null because optJSONObject returns null for any non-object value.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("seq", seq)
        .put("sender_type", senderType).put("kind", kind).put("visibility", visibility)
        .put("body", body).put("created_at", createdAt).put("sender_name", senderName)
        .put("out_status", outStatus).put("out_error", outError).put("client_msg_id", cmid)
        .put("meta", meta ?: JSONObject.NULL)
        .put("attachments", JSONArray(atts.map {
            JSONObject().put("id", it.id).put("name", it.name).put("mime", it.mime)
                .put("size", it.size).put("state", it.state).put("url", it.url)
        }))

    companion object {
        fun from(j: JSONObject): Msg {
            // JSON null or missing keys read as an empty string
            fun s(j: JSONObject, k: String) = if (j.isNull(k)) "" else j.optString(k, "")

            // A missing attachments array, or entries that are not objects, yield no attachments,
            // and an entry lacking name or state gets a fixed default name or "ready".
            val arr = j.optJSONArray("attachments")
            val atts = arr?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { aj ->
                    Att(
                        id = aj.optString("id"),
                        name = aj.optString("name", "tệp"),
                        mime = aj.optString("mime"),
                        size = aj.optLong("size"),
                        state = aj.optString("state", "ready"),
                        url = aj.optString("url"),
                    )
                }
            } ?: emptyList()
            // seq falls back to 0 and an empty or null kind becomes "text", so isNote is false for
            // such records.
            return Msg(
                id = s(j, "id"),
                seq = j.optInt("seq"),
                senderType = s(j, "sender_type"),
                kind = s(j, "kind").ifEmpty { "text" },
                visibility = s(j, "visibility"),
                body = s(j, "body"),
                createdAt = s(j, "created_at"),
                senderName = s(j, "sender_name"),
                outStatus = s(j, "out_status"),
                outError = s(j, "out_error"),
                atts = atts,
                cmid = s(j, "client_msg_id"),
                meta = j.optJSONObject("meta"),
            )
        }

        // A null array gives an empty list, and non-object elements are dropped, so result
        // positions can differ from input positions.
        fun list(a: JSONArray?): List<Msg> =
            a?.let { (0 until it.length()).mapNotNull { i -> it.optJSONObject(i)?.let { o -> Msg.from(o) } } } ?: emptyList()
    }
}
