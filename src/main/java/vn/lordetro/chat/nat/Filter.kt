package vn.lordetro.chat.nat

import java.net.URLEncoder

/** Một bộ lọc danh sách hội thoại; params() tạo query string tương ứng. */
data class Filter(
    val view: String = "all",       // all | mine | unassigned | sms
    val status: String = "",
    val unread: Boolean = false,
    val channel: String = "",
    val q: String = "",
    val smsk: String = "",          // "" | customer | spam (chỉ khi view=sms)
    val folder: String = "chats"
) {
    val sms get() = view == "sms"

    fun params(page: Int, limit: Int = 30): String = buildString {
        fun add(k: String, v: String) {
            // The '&' goes only between pairs, so the first pair has no separator.
            if (isNotEmpty()) append('&')
            append(k).append('=').append(URLEncoder.encode(v, "UTF-8"))
        }
        // sms: gửi sms=1 với view='all'.
        //   smsk=spam → folder=spam; còn lại → folder=chats + smsk (nếu có).
        if (sms) {
            add("sms", "1")
            add("view", "all")
            if (smsk == "spam") {
                add("folder", "spam")
            } else {
                add("folder", "chats")
                if (smsk.isNotEmpty()) add("smsk", smsk)
            }
        } else {
            add("folder", folder)
            add("view", view)
            // Status is sent only in the chats folder and is dropped elsewhere.
            if (status.isNotEmpty() && folder == "chats") add("status", status)
        }
        if (unread) add("unread", "1")
        if (q.isNotBlank()) add("q", q.trim())
        if (channel.isNotEmpty() && !sms) add("channel", channel)   // sms không gửi channel
        add("page", page.toString())
        add("limit", limit.toString())
    }

    /** Cục bộ: một hội thoại có rơi vào view này không. */
    fun matches(c: Conv, myId: String): Boolean {
        // The SMS view keeps only sms-channel conversations. smsk "customer" or "" keeps every
        // smsClass.
        if (sms) { if (c.channel != "sms") return false
            // smsk khác "" và "customer" → chỉ giữ đúng smsClass
            if (smsk.isNotEmpty()) { if (smsk != "customer" && c.smsClass != smsk) return false } }
        else {
            // The spam and trash statuses are always excluded locally in non-SMS views, whatever
            // the folder.
            if (c.status == "spam" || c.status == "trash") return false   // inbox không lẫn spam
            if (view == "mine" && c.assigneeId != myId) return false
            if (view == "unassigned" && c.assigneeId.isNotEmpty()) return false
            if (status.isNotEmpty() && c.status != status) return false
            if (channel.isNotEmpty() && c.channel != channel) return false
            // SMS conversations show in non-SMS views only while a search query is present.
            if (c.channel == "sms" && q.isBlank()) return false              // sms chỉ hiện ngoài SMS khi đang tìm
        }
        if (unread && c.unread <= 0) return false
        // The trimmed query is matched case-insensitively against title, preview, phone and email
        // joined by spaces.
        return q.isBlank() ||
            (c.title + " " + c.preview + " " + c.phone + " " + c.email).contains(q.trim(), ignoreCase = true)
    }
}
