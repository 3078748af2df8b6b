package vn.lordetro.chat

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * What the visitor already typed + the pages they visited, taken from the
 * push data and cached by call_id so a call screen can show it right away.
 */
class CallInfo(
    val phone: String,              // may be ""
    val pages: List<String>,
    val fields: List<Pair<String, String>>,   // label → value
) {
    /**
     * Phone, up to four form fields and up to three visited pages (scheme
     * stripped, cut to 48 chars), one per line.
     */
    fun lines(): String {
        val out = mutableListOf<String>()
        if (phone.isNotEmpty()) out.add("Số: $phone")
        // All fields are kept in the cache; only the first four are shown.
        for ((k, v) in fields.take(4)) out.add("$k: $v")
        if (pages.isNotEmpty()) out.add("Đã xem: " + pages.take(3).joinToString(
            " · ") { it.removePrefix("https://").removePrefix("http://").take(48) })
        return out.joinToString("\n")
    }

    companion object {
        // Written and read from different threads.
        private val store = ConcurrentHashMap<String, CallInfo>()

        /** Cached info for [callId], or null when nothing was captured. */
        fun get(callId: String): CallInfo? = store[callId]

        /**
         * Parse + cache the push data. No-op when it carries neither a phone,
         * nor pages, nor form fields.
         */
        fun fromData(callId: String, d: Map<String, String>) {
            val pages = ArrayList<String>()
            val fields = ArrayList<Pair<String, String>>()
            // Pages come from the top-level `visit_page` key and from the
            // `info` JSON blob (pages[] + fields{}); take both.
            d["visit_page"]?.let { if (it.isNotEmpty()) pages.add(it) }
            try {
                d["info"]?.takeIf { it.isNotEmpty() }?.let { raw ->
                    val o = JSONObject(raw)
                    val arr = o.optJSONArray("pages")
                    if (arr != null) for (i in 0 until arr.length()) {
                        val u = arr.optString(i); if (u.isNotEmpty()) pages.add(u)
                    }
                    val fo = o.optJSONObject("fields")
                    if (fo != null) {
                        val keys = fo.keys()
                        while (keys.hasNext()) {
                            val k = keys.next(); val v = fo.optString(k)
                            if (v.isNotEmpty()) fields.add(k to v)
                        }
                    }
                }
            } catch (_: Exception) { /* malformed info blob — keep what we have */ }
            val phone = d["visit_phone"] ?: ""
            // When nothing was found, an earlier entry for the same callId is left in place, not
            // cleared.
            if (phone.isNotEmpty() || pages.isNotEmpty() || fields.isNotEmpty()) {
                // Duplicate pages are dropped, keeping the first occurrence; fields are not
                // deduplicated.
                store[callId] = CallInfo(phone, pages.distinct(), fields)
            }
        }

        /**
         * Entries stay cached until this is called for their callId.
         */
        fun forget(callId: String) { store.remove(callId) }
    }
}
