package vn.lordetro.chat

import android.util.Log

// ===== Cửa-an-toàn cho việc chạy-nền: bọc bằng safe{} để 1 lỗi vụn không tắt cả app =====
/** Chạy [block] trong try/catch — lỗi ghi log + CrashLog rồi trả null (việc nền không được làm app sập). */
inline fun <T> safe(tag: String, block: () -> T?): T? = try { block() } catch (e: Throwable) {
    // Throwable is caught here, so a failure and a block that returns null both yield null.
    Log.w("KivoChat", "safe[$tag]", e); CrashLog.note(tag, e); null
}
