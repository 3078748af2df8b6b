/*
 * Records crashes and nonfatal errors by appending them to crash.txt in the app's files directory,
 * and uploads that file later. A marker file acts as safe mode for ten minutes after it is
 * written. install must run first: it stores the application context that note needs and sets the
 * crash handler that opens CrashActivity.
 */
package vn.lordetro.chat

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.io.File
import org.json.JSONObject

object CrashLog {
    private var appCtx: Context? = null
    private fun crashFile(c: Context) = File(c.filesDir, "crash.txt")
    fun safeMode(c: Context): Boolean {
        val f = File(c.filesDir, "safe_mode")
        // The marker counts only while younger than 600,000 ms; an older file stays on disk but
        // reads as off.
        return f.exists() && System.currentTimeMillis() - f.lastModified() < 10 * 60_000L
    }
    fun setSafeMode(c: Context, on: Boolean) {
        val f = File(c.filesDir, "safe_mode")
        if (on) f.writeText("1") else f.delete()
    }
    private fun header() = "v${BuildConfigLite.VERSION} ${Build.MANUFACTURER} ${Build.MODEL} Android ${Build.VERSION.RELEASE}"
    /** Ghi lỗi không gây sập (thao tác nền không bắt buộc) vào crash.txt — không bật màn crash, không chen ngang user. */
    fun note(tag: String, e: Throwable) {
        // Until install has run, appCtx is null and notes are silently dropped.
        val c = appCtx ?: return
        try { crashFile(c).appendText("[nonfatal ${tag}] ${header()}\n${Log.getStackTraceString(e).take(1500)}\n") } catch (_: Exception) {}
    }
    fun install(c: Context) {
        appCtx = c.applicationContext
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val txt = "[crash] ${header()} thread=${t.name}\n${Log.getStackTraceString(e).take(3500)}"
                crashFile(c).appendText(txt + "\n")
                c.startActivity(Intent(c, CrashActivity::class.java).putExtra("txt", txt).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            } catch (_: Throwable) { default?.uncaughtException(t, e); return@setDefaultUncaughtExceptionHandler }
            // Only reached after CrashActivity was started; the crashed process is ended with exit
            // code 10.
            android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10)
        }
    }
    fun sendPending(c: Context) {
        val f = crashFile(c)
        if (!f.exists() || f.length() == 0L) return
        // On a read failure the text is empty, yet the upload still goes ahead.
        val txt = try { f.readText() } catch (_: Exception) { "" }
        Api.withSession { s ->
            val csrf = s?.let { Api.csrf(it) } ?: return@withSession
            val body = JSONObject().put("kind", "crash").put("version", BuildConfigLite.VERSION).put("text", txt)
            val r = Api.req("POST", "push/fcm/log", s, body, csrf)
            if (r.code == 204) f.delete()   // giữ lại nếu gửi không thành công → gửi lần sau
        }
    }
}
