/*
 * Exchanges the code and ver values for login cookies by POSTing them as JSON to the remote API.
 * It copies every returned Set-Cookie header into the WebView CookieManager. Then, on the UI
 * thread, it either shows a failure toast or opens the site in a matching menu tab, falling back
 * to the viewer. The connection call blocks, so invoke must not run on the main thread.
 */
package vn.lordetro.chat

import android.webkit.CookieManager
import android.widget.Toast
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MainActivityFinishTongdai(
    private val ua: String?,
    private val activity: MainActivity,
    private val code: String?,
    private val ver: String?
) : () -> Unit {
        override fun invoke() {
            var ok = false
            try {
                // Đổi mã (ma + cv) lấy cookie tổng đài.
                val c = URL("https://pbx.example/api.php?hd=dn_doi_ma")
                    .openConnection() as HttpURLConnection
                c.requestMethod = "POST"; c.connectTimeout = 15000; c.readTimeout = 15000
                c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
                c.setRequestProperty("User-Agent", ua)
                c.outputStream.use { it.write(JSONObject()
                    .put("ma", code).put("cv", ver).toString().toByteArray()) }
                // Only a 200 response is read. Set-Cookie header names are matched
                // case-insensitively, and all their values are flattened into one list.
                if (c.responseCode == 200) {
                    // Các Set-Cookie của phản hồi được ghi vào CookieManager trên luồng UI.
                    val cookies = c.headerFields.filterKeys { it.equals("Set-Cookie", true) }
                        .values.flatten()
                    activity.runOnUiThread {
                        val cm = CookieManager.getInstance()
                        for (sc in cookies) cm.setCookie("https://pbx.example", sc)
                        cm.flush()
                    }
                    // ok is set before the UI-thread cookie write has run. Success here only means
                    // at least one cookie was returned.
                    ok = cookies.isNotEmpty()
                }
                c.disconnect()
            } catch (_: Exception) { /* lỗi mạng → ok = false */ }
            activity.runOnUiThread {
                if (!ok) {
                    Toast.makeText(activity,
                        "Đăng nhập tổng đài không thành công, thử lại.",
                        Toast.LENGTH_LONG).show()
                } else {
                    // Mở trong tab Menu nếu có, không thì mở viewer.
                    val tab = Menu.itemForHost(activity, activity.ws, activity.staff(),
                        "pbx.example")
                    if (tab != null) activity.openInTab(tab, "https://pbx.example/")
                    else activity.openViewer("https://pbx.example/")
                }
            }
        }
    }
