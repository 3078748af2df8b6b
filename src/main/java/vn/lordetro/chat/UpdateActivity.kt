/*
 * Builds an update screen in code and, on opening, fetches the latest release's JSON on a
 * background thread, posting every UI change back through runOnUiThread. check() fills latest and
 * latestUrl, which downloadAndInstall, openLink and copyLink then read. The busy flag is set only
 * while a download runs, and while it is set both check and another download return at once. When
 * install permission is missing, a dialog sends the user to settings and sets resumeInstall, so
 * onResume restarts the download once permission is granted.
 */
package vn.lordetro.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/**
 * Update screen. Shows the installed vs latest version, downloads and installs
 * the update in-app, and offers the download link in a browser as a fallback.
 */
class UpdateActivity : Activity() {

    private lateinit var tvCur: TextView
    private lateinit var tvLatest: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btnInstall: Button
    lateinit var bar: ProgressBar
    /**
     * Non-null only after check found a higher versionCode with an accepted URL; it is cleared
     * whenever a check finds nothing newer.
     */
    private var latest: Updater.Info? = null
    /**
     * Set whenever the URL passes the prefix test, even if the release is not newer, so the open
     * and copy buttons still work.
     */
    private var latestUrl: String? = null
    private var busy = false
    /**
     * Set only by the settings dialog's positive button; onResume consumes it.
     */
    private var resumeInstall = false

    /**
     * px converts dp to whole pixels, truncating: at density 2.75, px(20) gives 55.
     */
    private val dp get() = resources.displayMetrics.density
    private fun px(v: Int) = (v * dp).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(20), px(20), px(32))
        }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.hv_ivory))
            addView(root)
            fitsSystemWindows = true
        }
        setContentView(scroll)

        // -2 (WRAP_CONTENT) replaces the full width that makeButton sets, so the back button fits
        // its text.
        root.addView(makeButton("‹ Quay lại", false) { finish() }.apply { layoutParams.width = -2 })
        root.addView(makeTextView(24f, true).also {
            it.text = "Cập nhật ứng dụng"; it.setPadding(0, px(14), 0, px(10))
        })

        tvCur = makeTextView(16f); tvLatest = makeTextView(16f)
        tvStatus = makeTextView(15f, false, getColor(R.color.hv_muted))
        root.addView(tvCur); root.addView(tvLatest); root.addView(tvStatus)

        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; visibility = View.GONE
        }
        // The bar fills the width (-1) and is 10 dp tall; it stays hidden until a download starts.
        root.addView(bar, LinearLayout.LayoutParams(-1, px(10)))

        root.addView(makeButton("Kiểm tra bản mới", false) { check() })
        btnInstall = makeButton("Tải và cài", true) { downloadAndInstall() }
        root.addView(btnInstall)

        root.addView(makeTextView(14f, false, getColor(R.color.hv_muted)).apply {
            text = "Nếu tải trong app không được, mở link tải bằng trình duyệt:"
            setPadding(0, px(18), 0, 0)
        })
        root.addView(makeButton("Mở link tải", false) { openLink() })
        root.addView(makeButton("Sao chép link tải", false) { copyLink() })

        val pi = packageManager.getPackageInfo(packageName, 0)
        tvCur.text = "Đang cài: ${pi.versionName} (${Updater.installedVc(this)})"
        tvLatest.text = "Bản mới nhất: đang kiểm tra…"
        // Runs the first check right away, so latestUrl and latest are filled without a tap.
        check()
    }

    override fun onStart() { super.onStart(); Presence.started++ }
    /**
     * Clamped at zero, so the counter cannot go negative.
     */
    override fun onStop() { Presence.started = (Presence.started - 1).coerceAtLeast(0); super.onStop() }

    override fun onResume() {
        super.onResume()
        // The permission is checked again because the user may return without granting it. The
        // flag is cleared before downloading, so a later resume does not start a second download.
        if (resumeInstall && Updater.canInstall(this)) {
            resumeInstall = false
            downloadAndInstall()
        }
    }

    fun status(s: String) { tvStatus.text = s }

    private fun check() {
        if (busy) return
        status("Đang kiểm tra bản mới…"); tvLatest.text = "Bản mới nhất: đang kiểm tra…"
        Thread {
            // Any network or parse failure becomes null and is handled as one case below.
            val j = try { JSONObject(Updater.get("https://updates.example/dl/latest.json")) } catch (e: Exception) { null }
            runOnUiThread {
                if (j == null) { tvLatest.text = "Bản mới nhất: không đọc được"
                    status("Không kiểm tra được (mạng?). Thử lại hoặc dùng link tải bên dưới."); return@runOnUiThread }
                // optLong and optString do not throw on missing keys; a missing versionCode reads
                // as 0.
                val vc = j.optLong("versionCode"); val vn = j.optString("versionName")
                val url = j.optString("url")
                val installed = Updater.installedVc(this)
                // Only links under the update server's download folder are accepted
                latestUrl = if (url.startsWith("https://updates.example/dl/")) url else null
                tvLatest.text = "Bản mới nhất: $vn ($vc)"
                // For example, latest 42 against installed 41 with an accepted URL enables the
                // install button, while 41 against 41 clears latest and disables it.
                if (vc > installed && latestUrl != null) {
                    // The hash is lowercased before it is passed into Info.
                    latest = Updater.Info(vc, vn, url, j.optString("sha256").lowercase(),
                        j.optString("notes"), j.optBoolean("mandatory"))
                    status("Có bản mới. " + j.optString("notes")); btnInstall.isEnabled = true
                } else {
                    latest = null; status("Bạn đang dùng bản mới nhất."); btnInstall.isEnabled = false
                }
            }
        }.start()
    }

    private fun downloadAndInstall() {
        // A successful check must come first, because the download needs latest.
        val info = latest ?: run { status("Chưa có bản mới để cài. Bấm Kiểm tra bản mới."); return }
        if (busy) return
        // Without the permission, nothing is downloaded. The dialog falls back to the general
        // security settings when the per-app screen cannot be opened.
        if (!Updater.canInstall(this)) {
            AlertDialog.Builder(this).setTitle("Cho phép cài bản cập nhật")
                .setMessage("Bật \"Cho phép từ nguồn này\" cho Nova Messenger, rồi quay lại — việc cập nhật sẽ tự tiếp tục.")
                .setNegativeButton("Để sau", null).setPositiveButton("Mở cài đặt") { _, _ ->
                    resumeInstall = true
                    try { startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
                    catch (e: Exception) { startActivity(Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)) }
                }.show()
            status("Cần cấp quyền \"cài ứng dụng từ nguồn này\" trước."); return
        }
        // busy is set before the thread starts and is cleared only in the completion callback, so
        // taps in between do nothing.
        busy = true; btnInstall.isEnabled = false; bar.visibility = View.VISIBLE; bar.progress = 0
        status("Đang tải bản ${info.vn}…")
        Thread {
            // The progress callback runs on the download thread, so each percentage is posted to
            // the UI thread.
            val err = Updater.download(this, info) { pct -> runOnUiThread {
                bar.progress = pct; status("Đang tải bản ${info.vn}: $pct%") } }
            runOnUiThread {
                busy = false
                // A non-null err is shown to the user and re-enables the button for a retry.
                if (err != null) { bar.visibility = View.GONE; btnInstall.isEnabled = true
                    status("Lỗi: $err Dùng \"Mở link tải\" nếu vẫn không được."); return@runOnUiThread }
                // The update's info is saved as JSON under upd_ready before the installer is
                // launched.
                Prefs.setStr(this, "upd_ready", Updater.toJson(info))
                bar.progress = 100; status("Đã tải xong, đang mở trình cài đặt… Nếu không hiện, chạm thông báo \"đã tải sẵn\".")
                // now is true only if the install block ran to its end. Any other result restores
                // the button.
                val now = safe("install-ui") { Updater.install(this, Updater.file(this, info)); true }
                if (now != true) {
                    btnInstall.isEnabled = true
                    status("Không mở được trình cài đặt. Bấm Tải và cài để thử lại, hoặc dùng link tải.")
                }
            }
        }.start()
    }

    /**
     * Shared by openLink and copyLink; when no link is known yet, it sets the status and returns
     * null.
     */
    private fun linkOrNull(): String? = latestUrl ?: run {
        status("Chưa biết link bản mới. Bấm Kiểm tra bản mới."); null
    }

    private fun openLink() {
        val url = linkOrNull() ?: return
        // If no app can open the link, it is copied to the clipboard instead.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: Exception) { copyLink(); status("Không mở được trình duyệt — đã chép link, dán vào Chrome.") }
    }

    private fun copyLink() {
        val url = linkOrNull() ?: return
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Nova Messenger APK", url))
        Toast.makeText(this, "Đã chép link tải.", Toast.LENGTH_SHORT).show()
    }

    /**
     * By default the text is regular weight in the ink color, with 4 dp of vertical padding.
     */
    private fun makeTextView(size: Float, bold: Boolean = false, color: Int = getColor(R.color.hv_ink)): TextView =
        TextView(this).apply {
            textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setLineSpacing(0f, 1.15f); setPadding(0, px(4), 0, px(4))
        }

    private fun makeButton(text: String, primary: Boolean, onClick: () -> Unit): Button =
        Button(this).apply {
            // isAllCaps = false keeps the label's case, and a null stateListAnimator removes the
            // press elevation animation.
            this.text = text; isAllCaps = false; textSize = 15f; stateListAnimator = null
            // Both the TextView and the View minimum heights are set to 48 dp.
            minHeight = px(48); minimumHeight = px(48)
            setBackgroundResource(if (primary) R.drawable.btn_primary else R.drawable.btn_ghost)
            setTextColor(if (primary) Color.WHITE else getColor(R.color.hv_ink))
            // Buttons fill the width (-1) and wrap their height (-2), with 8 dp above each one.
            layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.topMargin = px(8) }
            setOnClickListener { onClick() }
        }
}
