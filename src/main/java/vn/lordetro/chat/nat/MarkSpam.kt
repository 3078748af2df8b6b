package vn.lordetro.chat.nat

import org.json.JSONObject

// Đánh dấu hội thoại là spam
internal class MarkSpam(private val view: ChatView) : () -> Unit {
    /**
     * The request body is only {"status":"spam"}; the text is passed to act with it.
     */
    override fun invoke() { view.act(JSONObject().put("status", "spam"), "Đã đánh dấu spam") }
}
