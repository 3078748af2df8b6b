package vn.lordetro.chat

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/**
 * Widget màn hình chính: số tin chưa đọc (Badge). Chạm để mở app. Badge.set gọi refresh mỗi khi
 * số đổi; hệ thống gọi onUpdate khi widget mới được đặt.
 */
class UnreadWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        m.updateAppWidget(ids, views(c))
    }

    companion object {
        fun refresh(c: Context) {
            safe("widget") {
                val m = AppWidgetManager.getInstance(c) ?: return@safe
                val ids = m.getAppWidgetIds(ComponentName(c, UnreadWidget::class.java))
                if (ids != null && ids.isNotEmpty()) m.updateAppWidget(ids, views(c))
            }
        }

        private fun views(c: Context): RemoteViews {
            val n = Badge.get(c)
            val open = PendingIntent.getActivity(c, 0x5749,
                Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            return RemoteViews(c.packageName, R.layout.widget_unread).apply {
                setTextViewText(R.id.widget_count, if (n > 99) "99+" else n.toString())
                setOnClickPendingIntent(R.id.widget_root, open)
            }
        }
    }
}
