package vn.lordetro.chat

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Nhắc "đến giờ đăng bài" (Zalo cá nhân): chạm một lần là mở bảng chia sẻ của Android với sẵn
 * nội dung bài, người dùng chọn Zalo (hoặc app khác) để đăng.
 */
object Social {

    fun notifyDue(c: Context, data: Map<String, String>) {
        if (!Notifier.canPost(c)) return
        val text = (data["text"] ?: data["content"] ?: data["body"] ?: "").trim()
        val key = data["post_id"] ?: data["ts"] ?: text.hashCode().toString()
        val tag = "post-$key"
        val title = data["title"]?.takeIf { it.isNotBlank() } ?: "Đến giờ đăng bài"
        // With nothing to share, the tap just opens the app.
        val tap = if (text.isNotEmpty()) {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            data["title"]?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
            val chooser = Intent.createChooser(send, "Đăng bài qua…").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            PendingIntent.getActivity(c, tag.hashCode(), chooser, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(c, tag.hashCode(), Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val shown = text.ifEmpty { "Mở app để xem bài cần đăng." }
        val b = NotificationCompat.Builder(c, CH_POST)
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFFD0161C.toInt())
            .setContentTitle(title).setContentText("Chạm để đăng: " + shown.take(120))
            .setStyle(NotificationCompat.BigTextStyle().bigText(shown))
            .setCategory(NotificationCompat.CATEGORY_REMINDER).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true).setContentIntent(tap)
        if (text.isNotEmpty()) b.addAction(NotificationCompat.Action.Builder(R.drawable.ic_share, "Đăng ngay", tap).build())
        try { NotificationManagerCompat.from(c).notify(tag, 1, b.build()) } catch (_: SecurityException) {}
    }
}
