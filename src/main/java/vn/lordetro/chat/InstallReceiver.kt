package vn.lordetro.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Nhận kết quả cài bản cập nhật. Lỗi được lưu lại để mở app là thấy.
 */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // -999 is not a PackageInstaller status, so a missing extra falls into the failure branch.
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_SUCCESS ->
                android.util.Log.i("HvscChat", "update installed")

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm: Intent =
                    i.getParcelableExtra(Intent.EXTRA_INTENT) ?: return

                // Đang foreground: bật hỏi thẳng, 1 chạm là cài.
                if (Presence.started > 0) {
                    try {
                        // A receiver context has no task, so NEW_TASK is required.
                        c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        android.util.Log.w("HvscChat", "install confirm", e)
                    }
                    return
                }
                // Ở nền: báo bản cập nhật sẵn sàng, kèm intent xác nhận cài.
                Updater.ready(c)?.first?.let { Updater.notifyReady(c, it, confirm) }
            }

            else -> {
                // Kept under upd_err so the failure can be shown later.
                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "lỗi"
                Prefs.setStr(c, "upd_err", msg)
                android.util.Log.w("HvscChat", "install fail: $msg")
            }
        }
    }
}
