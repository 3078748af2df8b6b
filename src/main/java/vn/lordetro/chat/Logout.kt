package vn.lordetro.chat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import vn.lordetro.chat.nat.Store

/**
 * Đăng xuất: huỷ đăng ký token FCM + thiết bị ở server rồi gọi auth/logout; sau đó dừng KeepAliveService,
 * xoá Store native, xoá dữ liệu đăng nhập trong Prefs, xoá cookie + storage WebView và mở lại MainActivity.
 * Best-effort server: dù bước nào lỗi vẫn dọn local. done (nếu có) chạy trên main thread sau khi chuyển màn.
 */
object Logout {
    /**
     * Server deregistration runs inside the session callback, and the local wipe is always posted
     * afterwards, whether the session is null or a request threw.
     */
    fun run(ctx: Context, done: (() -> Unit)? = null) {
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        Api.withSession { s ->
            if (s != null) {
                try {
                    // All three server calls need a csrf token. If it is null they are all
                    // skipped, but the local cleanup below still runs.
                    Api.csrf(s)?.let { csrf ->
                        Prefs.token(app)?.let { tok ->
                            Api.req("DELETE", "push/fcm/subscribe", s, JSONObject().put("token", tok), csrf)
                        }
                        Bio.deviceId(app)?.let { did -> Api.req("DELETE", "auth/devices/$did", s, null, csrf) }
                        // The two DELETE calls go first with the same session and csrf. The logout
                        // call ends that session, so it is sent last.
                        Api.req("POST", "auth/logout", s, JSONObject(), csrf) // best-effort
                    }
                } catch (_: Exception) { /* offline/lỗi vẫn đăng xuất local */ }
            }
            // Cleanup runs on the main thread, whatever happened on the server side.
            main.post {
                KeepAliveService.stop(app)
                /* xoá Store native; lỗi được nuốt (có log) để phần dọn Prefs bên dưới luôn chạy. */
                runCatching { Store.get(app).clear() }
                    .onFailure { Log.w("ChatApp", "safe[native-wipe]", it); CrashLog.note("native-wipe", it) }
                Prefs.setStr(app, "me_id", null)
                Prefs.setStr(app, "me_email", null)
                Prefs.setStr(app, "nat_pid", null)
                Bio.clear(app)
                Prefs.setSynced(app, null)
                Prefs.setStaff(app, false)
                Prefs.setBool(app, "bio_asked", false) // lần sau sẽ mời bật sinh trắc lại
                Prefs.setStr(app, "td_verifier", null)
                // deleteToken works asynchronously. runCatching only catches a synchronous throw,
                // not a later failure of the task.
                runCatching { FirebaseMessaging.getInstance().deleteToken() } // xoá token FCM cũ
                Prefs.setStr(app, "fcm_token", null)
                // Bỏ uid hồ sơ và đặt cờ prof_left.
                Profiles.setUid(app, null)
                Prefs.setStr(app, "prof_left", "*")
                // flush is called from the removal callback, so it persists the jar only after the
                // cookies are gone.
                CookieManager.getInstance().apply { removeAllCookies { flush() } }
                WebStorage.getInstance().deleteAllData()
                app.startActivity(
                    Intent(app, MainActivity::class.java)
                        .putExtra("reload_all", true).putExtra("logged_out", true)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        ),
                )
                // This runs after MainActivity has been started, and still on the main thread.
                done?.invoke()
            }
        }
    }
}
