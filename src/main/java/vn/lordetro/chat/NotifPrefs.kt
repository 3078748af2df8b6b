package vn.lordetro.chat

import android.content.Context
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tùy chọn nhận thông báo — lưu local và đồng bộ lên server.
 * Mặc định: mọi loại BẬT, không giờ im lặng, hiện nội dung.
 */
object NotifPrefs {
    val TYPES = listOf(
        "msg" to "Tin nhắn mới của khách",
        "call" to "Cuộc gọi đến",
        "assign" to "Hội thoại được gán cho tôi",
        "reminder" to "Nhắc việc",
        "system" to "Thông báo hệ thống",
    )

    fun on(c: Context, t: String) = Prefs.bool(c, "n_$t", true)
    fun hide(c: Context) = Prefs.bool(c, "n_hide", false)
    fun lockHide(c: Context) = Prefs.bool(c, "n_lock_hide", false)  // khóa ẩn nội dung
    fun quietOn(c: Context) = Prefs.bool(c, "n_quiet", false)
    fun quietFrom(c: Context) = Prefs.str(c, "n_qf") ?: "22:00"
    fun quietTo(c: Context) = Prefs.str(c, "n_qt") ?: "07:00"
    fun quietCalls(c: Context) = Prefs.bool(c, "n_qcalls", false)

    /** Các id (26 ký tự) người dùng tự tắt thông báo, đồng bộ lên server. */
    fun propsOff(c: Context): Set<String> =
        (Prefs.str(c, "n_props_off") ?: "").split(',').filter { it.length == 26 }.toSet()

    /** Giờ im lặng (Asia/Ho_Chi_Minh "HH:MM"); hỗ trợ hai biên (đêm sang sáng vẫn đúng). */
    fun quietNow(c: Context): Boolean {
        if (!quietOn(c)) return false
        // LocalTime.toString may add seconds, so only HH:MM is kept.
        val now = LocalTime.now(ZoneId.of("Asia/Ho_Chi_Minh")).toString().take(5) // HH:MM
        val f = quietFrom(c); val t = quietTo(c)
        // Plain string comparison works because both sides are zero-padded HH:MM. When from is
        // after to, the window wraps past midnight: with 22:00–07:00, 23:10 and 06:59 are quiet
        // and 07:00 is not. Equal from and to is never quiet.
        return if (f <= t) now >= f && now < t else now >= f || now < t
    }

    fun json(c: Context): JSONObject = JSONObject().apply {
        TYPES.forEach { (t, _) -> put(t, on(c, t)) }
        // Quiet is sent as JSON null when it is turned off.
        put("quiet", if (quietOn(c)) JSONObject().put("from", quietFrom(c)).put("to", quietTo(c)) else JSONObject.NULL)
        put("quiet_calls", quietCalls(c))
        // Only 26-character ids survive, so an empty pref sends [].
        put("props_off", JSONArray(propsOff(c).toList()))
    }

    /** Đồng bộ tùy chọn + đặt ẩn nội dung lên server (gắn theo thiết bị). done(true) khi lên server. */
    fun push(c: Context, done: ((Boolean) -> Unit)? = null) {
        // With no token, done(false) still runs; the Unit fallback covers a null callback.
        val tok = Prefs.token(c) ?: return done?.invoke(false) ?: Unit
        Api.withSession { s ->
            val ok = s != null && Api.csrf(s).let { csrf ->
                csrf != null && Api.req("POST", "push/fcm/prefs", s,
                    JSONObject().put("token", tok).put("prefs", json(c)).put("hide_content", hide(c)),
                    csrf).code == 200
            }
            done?.invoke(ok)
        }
    }
}
