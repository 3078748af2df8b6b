package vn.lordetro.chat

import android.content.Intent

/**
 * Cuộc gọi đến; chuyển qua lại với extras của Intent.
 */
data class IncomingCall(
    val callId: String,
    val convId: String,
    val name: String,
    val propId: String,
    val propName: String,
    val deadline: Long,   // epoch ms
    val test: Boolean,    // cuộc gọi thử: URL không kèm answer
    val internal: Boolean = false,
) {
    /**
     * These keys must match the ones read in from().
     */
    fun toIntent(i: Intent): Intent = i
        .putExtra("call_id", callId)
        .putExtra("conversation_id", convId)
        .putExtra("name", name)
        .putExtra("property_id", propId)
        .putExtra("property_name", propName)
        .putExtra("deadline", deadline)
        .putExtra("test", test)
        .putExtra("internal", internal)

    /**
     * The id comes from callId, so the same call always maps to one notification.
     */
    val notifId: Int
        get() = CallRegistry.notifId(callId)

    /** URL trang cuộc gọi; tham số n làm mỗi URL khác nhau. */
    fun answerUrl(): String {
        val n = System.currentTimeMillis()
        val prop = if (propId.isNotEmpty()) "p=$propId&" else ""
        val ans = if (!test) "answer=$callId" else ""
        // p and answer sit after '#', in the fragment. With test set and no propId, the URL ends
        // in "#/calls?".
        return "https://chat.acme.example/app/?n=$n#/calls?$prop$ans"
    }

    companion object {
        fun from(i: Intent): IncomingCall? {
            // call_id is the only required extra. Without it the result is null, and the other
            // fields take defaults.
            val id = i.getStringExtra("call_id") ?: return null
            return IncomingCall(
                id,
                i.getStringExtra("conversation_id").orEmpty(),
                i.getStringExtra("name") ?: "Khách",
                i.getStringExtra("property_id").orEmpty(),
                i.getStringExtra("property_name") ?: "Acme Chat",
                // Mặc định: hạn 45 s kể từ bây giờ.
                i.getLongExtra("deadline", System.currentTimeMillis() + CALL_TTL_MS),
                i.getBooleanExtra("test", false),
                i.getBooleanExtra("internal", false),
            )
        }
    }
}
