package vn.lordetro.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import org.json.JSONObject
import java.util.UUID

// Xử lý các action từ notification:
//  - READ_ALL: xoá mọi thông báo đang treo + đánh dấu đã đọc trên server.
//  - DISMISS: chỉ dọn dấu tin trong máy.
//  - READ:  gọi API đánh dấu đã đọc, xoá thông báo + ghi nhớ đã đọc.
//  - REPLY: lấy text người dùng gõ inline (RemoteInput), gửi tin đi, báo kết quả.
class ReplyReceiver : BroadcastReceiver() {

    /**
     * Every path after goAsync() must call pr.finish() exactly once, or the broadcast stays held
     * until the system gives up on it.
     */
    override fun onReceive(c: Context, i: Intent) {
        // "Đánh dấu tất cả đã đọc": xoá toàn bộ thông báo đang treo + đánh dấu đã đọc TRÊN SERVER
        // từng cuộc hội thoại; chỉ gọi API khi pid dài 26 ký tự.
        if (i.action == ACTION_READ_ALL) {
            // Read before the local marks are cleared below, because the server loop still needs
            // each cid and its pid.
            val pending = ChatNotif.pending(c)               // cid -> pid
            val nm = NotificationManagerCompat.from(c)
            for (cid in pending.keys) nm.cancel("c-$cid", 1)
            for (cid in pending.keys) ChatNotif.clear(c, cid)
            nm.cancel("summary", 2)
            // Keeps the receiver alive while withSession runs; the finally below releases it even
            // on an early return.
            val pr = goAsync()
            Api.withSession { s ->
                try {
                    if (s == null) return@withSession
                    val csrf = Api.csrf(s) ?: return@withSession
                    for ((cid, pid) in pending) {
                        if (pid.length != 26) continue
                        // A failing conversation is ignored so the rest are still marked read.
                        try { Api.req("POST", "p/$pid/conversations/$cid/read", s, JSONObject(), csrf) } catch (_: Exception) {}
                    }
                } finally { pr.finish() }
            }
            return
        }
        val cid = i.getStringExtra("cid") ?: return
        // Dọn dấu tin cũ trong máy cho mọi action (kể cả vuốt-bỏ).
        if (i.action == ACTION_DISMISS) { ChatNotif.clear(c, cid); return }
        // Cleared before the pid check, so local marks go away even when pid is missing.
        ChatNotif.clear(c, cid)
        val pid = i.getStringExtra("pid") ?: return
        // The default matches the "c-$cid" tag with id 1 that READ_ALL cancels.
        val tag = i.getStringExtra("tag") ?: "c-$cid"
        val title = i.getStringExtra("title") ?: "Tin nhắn"
        val nm = NotificationManagerCompat.from(c)
        val pr = goAsync()

        if (i.action == ACTION_READ) {
            nm.cancel(tag, 1)                              // xoá thông báo, không cần hiện gì thêm
            Api.withSession { s ->
                try {
                    if (s == null) return@withSession
                    val csrf = Api.csrf(s) ?: return@withSession
                    Api.req("POST", "p/$pid/conversations/$cid/read", s, JSONObject(), csrf)
                } finally { pr.finish() }
            }
            return
        }

        // REPLY
        val ri = RemoteInput.getResultsFromIntent(i)
        val text = ri?.getCharSequence(KEY_TEXT)?.toString()?.trim()
        // Whitespace-only input sends nothing; finish here because goAsync() was already called.
        if (text.isNullOrEmpty()) { pr.finish(); return }

        Api.withSession { s ->
            val fail = "Chưa gửi được — mở app để trả lời."
            var ok = false
            try {
                if (s != null) {
                    val csrf = Api.csrf(s)
                    if (csrf != null) {
                        // Text is capped at 5000 chars, and each broadcast gets a fresh
                        // client_msg_id.
                        val res = Api.req("POST", "p/$pid/conversations/$cid/messages", s,
                            JSONObject().put("text", text.take(5000)).put("client_msg_id", UUID.randomUUID().toString()), csrf)
                        // Both 200 and 201 count as sent; any other code shows the failure text.
                        ok = res.code == 201 || res.code == 200
                    }
                }
            } finally {
                // Luôn báo kết quả (kể cả khi lỗi) rồi mới kết thúc goAsync
                val nb = NotificationCompat.Builder(c, "messages_v2")
                    .setSmallIcon(R.drawable.ic_stat).setColor(0xFFD0161C.toInt())
                    .setContentTitle(title).setContentText(if (ok) "Đã gửi: $text" else fail)
                    .setOnlyAlertOnce(true).setAutoCancel(true)
                    .setTimeoutAfter(if (ok) 4000 else 60000)
                // Same tag and id 1, so the result replaces the conversation's notification.
                // Success expires after 4 s and failure after 60 s. SecurityException is swallowed
                // so finish() still runs.
                try { nm.notify(tag, 1, nb.build()) } catch (_: SecurityException) {}
                pr.finish()
            }
        }
    }

    companion object {
        const val ACTION_READ = "vn.lordetro.chat.READ"
        const val ACTION_REPLY = "vn.lordetro.chat.REPLY"
        const val ACTION_DISMISS = "vn.lordetro.chat.DISMISS"
        // "Đánh dấu tất cả đã đọc": xoá mọi thông báo đang treo VÀ báo server đánh dấu đã đọc.
        const val ACTION_READ_ALL = "vn.lordetro.chat.READ_ALL"
        /**
         * Must match the key of the RemoteInput on the reply action, or text is null and nothing
         * is sent.
         */
        const val KEY_TEXT = "reply_text"
    }
}
