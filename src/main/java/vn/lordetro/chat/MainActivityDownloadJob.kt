/*
 * Queues a WebView download with the system DownloadManager into the public Downloads folder. The
 * file name is guessed from the URL, content disposition and MIME type, and a toast reports the
 * outcome.
 */
package vn.lordetro.chat

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

class MainActivityDownloadJob(
    private val url: String,
    private val cd: String?,
    private val mime: String?,
    private val ua: String?,
    private val activity: MainActivity
) : () -> Unit {
        override fun invoke() {
            val name = URLUtil.guessFileName(url, cd, mime)
            try {
                val req = DownloadManager.Request(Uri.parse(url)).setMimeType(mime).setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                // The WebView's cookies and user agent are copied so the download request carries
                // the same session as the page.
                CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
                ua?.let { req.addRequestHeader("User-Agent", it) }
                activity.getSystemService(DownloadManager::class.java).enqueue(req)
                Toast.makeText(activity, "Đang tải $name — xem trong Tải xuống.", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any failure while building or enqueuing the request only shows a toast.
                Toast.makeText(activity, "Không tải được tệp.", Toast.LENGTH_SHORT).show()
            }
        }
    }
