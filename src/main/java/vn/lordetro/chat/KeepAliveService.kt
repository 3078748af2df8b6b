/*
 * Runs the app as a foreground service with an ongoing, minimum-priority notification, but only
 * while the keepalive preference is on and Prefs.staff returns true. The companion's setEnabled
 * stores the preference and then starts or stops the service. Both start and onStartCommand
 * recheck the two conditions, and the service stops itself if either fails. Tapping the
 * notification opens SetupActivity.
 */
package vn.lordetro.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class KeepAliveService : Service() {
    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // The check is repeated here because START_STICKY lets the system restart the service
        // later, even after the preference was switched off.
        if (!enabled(this) || !Prefs.staff(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH, "Chạy ngầm", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Giữ kết nối để nhận cuộc gọi"
                setShowBadge(false)
            }
        )
        val tap = PendingIntent.getActivity(
            this, 7, Intent(this, SetupActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("HVSC Chat đang chạy ngầm")
            .setContentText("Sẵn sàng nhận cuộc gọi. Chạm để tắt trong Cài đặt.")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(tap)
            .build()
        // From API 34 a foreground service must declare a type when it calls startForeground.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(7001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(7001, n)
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY
    }

    companion object {
        const val CH = "keepalive"
        const val PREF = "keepalive_on"

        fun enabled(c: Context) = Prefs.bool(c, PREF, false)

        fun setEnabled(c: Context, on: Boolean) {
            // The preference is saved before calling start, so start's enabled check sees the new
            // value.
            Prefs.setBool(c, PREF, on)
            if (on) start(c) else stop(c)
        }

        fun start(c: Context) {
            if (!enabled(c) || !Prefs.staff(c)) return
            try {
                c.startForegroundService(Intent(c, KeepAliveService::class.java))
            } catch (e: Exception) {
                // Hệ thống có thể không cho khởi động service lúc này; bỏ qua.
            }
        }

        fun stop(c: Context) {
            try {
                c.stopService(Intent(c, KeepAliveService::class.java))
            } catch (e: Exception) {
            }
        }
    }
}
