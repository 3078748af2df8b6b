/*
 * Holds up to three SMS identifiers and turns the non-empty ones into a URL query string.
 */
package vn.lordetro.chat.nat

import java.net.URLEncoder

/** Tham chiếu tin SMS */
data class SmsRef(
    val callId: String = "",
    val gwcallId: String = "",
    val conversationId: String = "",
) {
    val isEmpty: Boolean get() = callId.isEmpty() && gwcallId.isEmpty() && conversationId.isEmpty()

    /**
     * Empty values are dropped, so a callId of "a b" alone gives call_id=a+b and all-empty gives
     * "".
     */
    fun query(): String = listOf(
        "call_id" to callId,
        "gwcall_id" to gwcallId,
        "conversation_id" to conversationId,
    ).filter { it.second.isNotEmpty() }
        .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
}
