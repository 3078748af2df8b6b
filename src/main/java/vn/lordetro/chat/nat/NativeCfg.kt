package vn.lordetro.chat.nat

import android.content.Context
import org.json.JSONObject
import vn.lordetro.chat.Api
import vn.lordetro.chat.Prefs
import vn.lordetro.chat.Updater

/**
 * Đọc "công tắc" native-screens + allowlist email từ /app-home/native.json (có cache
 * trong RAM và prefs).
 */
object NativeCfg {
    const val URL = "https://chat.example/app-home/native.json"
    @Volatile private var cache: JSONObject? = null

    /**
     * Bad or missing prefs JSON becomes an empty object that stays cached until reset(), so every
     * screen reads as off.
     */
    private fun cur(c: Context): JSONObject = cache ?: run {
        val o = try { JSONObject(Prefs.str(c, "native_cfg") ?: "{}") } catch (e: Exception) { JSONObject() }
        cache = o; o
    }

    /** Xả cache RAM để lần đọc sau nạp lại từ prefs. */
    fun reset() { cache = null }

    /** Tải cấu hình mới trên luồng nền; tải lỗi thì giữ cấu hình cũ. */
    fun refresh(c: Context, cb: ((Boolean) -> Unit)? = null) {
        Thread {
            // A failed download or unparseable body leaves o null, so stored prefs and the cache
            // stay untouched and the callback gets false.
            val o = try { JSONObject(Updater.get(URL)) } catch (e: Exception) { null }
            // true nếu cấu hình VỪA đổi
            val changed = o?.let { val before = Prefs.str(c, "native_cfg"); Prefs.setStr(c, "native_cfg", it.toString()); cache = it; before != it.toString() }
            // True only when the fetched JSON text differs from what prefs held before, so an
            // identical refresh reports no change.
            cb?.invoke(changed == true)
        }.start()
    }

    /** Biết "tài khoản đây" là ai để tra allowlist: staff chưa có email thì lấy email + id từ API `me`. */
    fun ensureMe(c: Context, done: (() -> Unit)? = null) {
        // done runs on every path, including a failed request, because of the finally block.
        if (!Prefs.staff(c) || email(c).isNotEmpty()) { done?.invoke(); return }
        val app = c.applicationContext
        Api.withSession { s ->
            if (s != null) try {
                val r = Api.req("GET", "me", s)
                val user = if (r.code == 200) r.json?.optJSONObject("data")?.optJSONObject("user") else null
                if (user != null) {
                    Prefs.setStr(app, "me_email", user.optString("email").lowercase())
                    Prefs.setStr(app, "me_id", user.optString("id"))
                }
            } finally { done?.invoke() } else done?.invoke()
        }
    }

    fun email(c: Context) = Prefs.str(c, "me_email").orEmpty().lowercase()

    /** Công tắc tắt khẩn cấp từ xa cho mọi màn native. */
    fun kill(c: Context) = cur(c).optJSONObject("native_screens")?.optBoolean("kill", false) ?: false

    /** "Tài khoản này có được phép lên màn native [k] không?" */
    fun screen(c: Context, k: String): Boolean {
        // Without a native_screens block every screen is denied, even for allowlisted emails.
        val m = cur(c).optJSONObject("native_screens") ?: return false
        if (kill(c)) return false
        // A per-screen flag opens that screen to everyone; otherwise only allowlisted emails,
        // matched case-insensitively, get in. An empty email never matches.
        if (m.optBoolean(k, false)) return true
        val arr = cur(c).optJSONArray("enabled_emails") ?: return false
        val me = email(c)
        if (me.isNotEmpty()) for (i in 0 until arr.length()) if (arr.optString(i).equals(me, true)) return true
        return false
    }

    /** Alias: mở tab Chat native được không. */
    fun available(c: Context) = screen(c, "chat")

    /** Người dùng BẬT/TẮT tab Chat native trong Cài đặt. MẶC ĐỊNH BẬT. */
    fun userOn(c: Context) = Prefs.bool(c, "native_on", true)

    /** Đã CÓ lựa chọn tường minh chưa. */
    fun userChose(c: Context) = Prefs.has(c, "native_on")

    /** Người dùng gạt công tắc trong Cài đặt. Bật lại = xoá bộ đếm lỗi cũ. */
    fun setUserOn(c: Context, v: Boolean) {
        Prefs.setBool(c, "native_on", v)
        if (v) Prefs.setInt(c, "native_fail", 0)
    }

    /**
     * Lý do tab Chat native không chạy, để hiện cho người dùng. Trả
     * null = tab Chat native dùng được.
     */
    fun inactiveReason(c: Context): String? {
        if (!Prefs.staff(c)) return "Chỉ dùng khi đã đăng nhập nhân viên."
        // This checks raw prefs rather than the cache, so "never fetched" is reported apart from
        // "not allowed".
        if (Prefs.str(c, "native_cfg") == null) return "Chưa tải được cấu hình từ máy chủ — kiểm tra mạng, mở lại app."
        if (kill(c)) return "Máy chủ đang tạm tắt màn native — dùng bản web."
        if (!screen(c, "chat")) return if (email(c).isEmpty()) "Chưa biết email tài khoản (đang lấy thông tin) — mở lại tab Chat." else "Máy chủ chưa cho phép tài khoản này dùng màn native."
        if (!userOn(c)) return "Bạn đang tắt — bật công tắc để dùng."
        if (failed(c)) return "Đang tự tắt do lỗi liên tiếp — dùng bản web. Gạt tắt rồi bật lại để thử lại."
        return null // dùng được
    }

    /**
     * Tự bảo vệ: native lỗi liên tiếp (từ 3 lần) → coi như tắt.
     * Người dùng bật lại thủ công mới thử lại.
     */
    fun failed(c: Context) = Prefs.int(c, "native_fail", 0) >= 3

    /**
     * After three calls failed() turns true and stays so until noteOk() or setUserOn(c, true) sets
     * it back to 0.
     */
    fun noteFail(c: Context) { Prefs.setInt(c, "native_fail", Prefs.int(c, "native_fail", 0) + 1) }

    /**
     * Writes only when the counter is non-zero, so the usual success path does not write prefs.
     */
    fun noteOk(c: Context) { if (Prefs.int(c, "native_fail", 0) != 0) Prefs.setInt(c, "native_fail", 0) }

    /**
     * Each sub-screen also needs the Chat tab active, so the kill switch, user toggle and failure
     * guard cover them too.
     */
    fun callsActive(c: Context) = chatActive(c) && screen(c, "calls")
    fun smsActive(c: Context) = chatActive(c) && screen(c, "sms")
    fun smsSendActive(c: Context) = chatActive(c) && screen(c, "smssend")
    fun customerActive(c: Context) = chatActive(c) && screen(c, "customer")

    /** Tab Chat native THẬT SỰ dùng được: staff, người dùng bật, máy chủ cho phép
     *  và chưa tự tắt vì lỗi. */
    fun chatActive(c: Context) = Prefs.staff(c) && userOn(c) && screen(c, "chat") && !failed(c)

    /** Build tối thiểu server yêu cầu (0 = không ép). */
    fun minVersion(c: Context) = cur(c).optInt("min_app_version", 0)

    /** Cần NHẮC cập nhật khi build đã cài < min_app_version. */
    fun needsUpdate(c: Context): Boolean {
        val m = minVersion(c)
        if (m <= 0) return false
        // If the installed build cannot be read, no update prompt is shown.
        return try { Updater.installedVc(c) < m } catch (e: Exception) { false }
    }

    /** Câu nhắc cập nhật do server ghi (min_app_message); thiếu thì dùng câu mặc định. */
    fun updateMessage(c: Context): String =
        cur(c).optString("min_app_message", "Có bản ExampleApp mới với nhiều cải tiến — nên cập nhật.")
}
