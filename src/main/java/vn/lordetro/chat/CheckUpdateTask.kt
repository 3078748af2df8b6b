package vn.lordetro.chat

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.URL

// ===== Auto-update: tải JSON {versionCode, versionName, url, notes} rồi so với versionCode hiện tại =====
class CheckUpdateTask(private val context: Context, private val callback: (latest: String?, url: String?, notes: String?) -> Unit) : () -> Unit {
    /**
     * Blocking network read, so call this off the main thread.
     */
    override fun invoke() {
        try {
            val j = URL("https://app-updates.example/dl/latest.json").openStream().bufferedReader().use { it.readText() }
            val o = JSONObject(j)
            // A missing versionCode reads as 0, which never exceeds a positive local code.
            val remote = o.optLong("versionCode")
            val local = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0))
            if (remote > local) callback(o.optString("versionName"), o.optString("url"), o.optString("notes"))
            else callback(null, null, null)
        } catch (e: Exception) { /* lỗi: báo không có bản mới */ callback(null, null, null) }
    }
}
