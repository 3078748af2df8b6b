package vn.lordetro.chat

import android.content.Context
import org.json.JSONObject

/**
 * flags.json — cờ điều khiển app từ xa: safe_mode, bật/tắt tính năng (features), home_v, lời nhắn.
 * Cache trong RAM (nạp từ Prefs lần đầu) vì `on()` gọi dày.
 */
object Flags {
    const val URL_FLAGS = "https://chat.kivo.example/app-home/flags.json"
    @Volatile private var cache: JSONObject? = null

    /**
     * A missing or unparsable stored value becomes an empty object. It is cached, so it is not
     * re-read until reset().
     */
    private fun cur(c: Context) = cache ?: run {
        (try { JSONObject(Prefs.str(c, "flags") ?: "{}") } catch (_: Exception) { JSONObject() }).also { cache = it }
    }

    fun reset() { cache = null }
    fun on(c: Context, k: String): Boolean {
        // safe_mode từ xa tắt mọi tính năng; tính năng không có trong "features" thì mặc định bật.
        if (remoteSafe(c)) return false
        // With features {"x":false}, on("x") is false and on("y") is true.
        val f = cur(c).optJSONObject("features"); return f == null || f.optBoolean(k, true)
    }
    fun remoteSafe(c: Context) = cur(c).optBoolean("safe_mode", false)
    fun homeV(c: Context) = cur(c).optString("home_v", "1")
    fun message(c: Context) = cur(c).optString("message", "")

    /** Tải flags.json trên luồng nền, so với bản đã lưu trước khi ghi đè. Báo cb(true) khi nội dung
        đổi, cb(false) khi không đổi hoặc tải/parse lỗi. */
    fun refresh(c: Context, cb: ((Boolean) -> Unit)? = null) = Thread {
        // Cả mạng lẫn parse nằm trong safe — lỗi được ghi với tag "flags".
        val nxt = safe("flags") { JSONObject(Updater.get(URL_FLAGS)) }
        // On failure the stored flags and the cache stay unchanged.
        if (nxt == null) { cb?.invoke(false); return@Thread }
        // With nothing stored yet, the first successful fetch reports true.
        val changed = Prefs.str(c, "flags") != nxt.toString()
        // The cache is replaced here too, so on() sees the new flags without a reset().
        Prefs.setStr(c, "flags", nxt.toString()); cache = nxt
        cb?.invoke(changed)
    }.start()
}
