/*
 * Builds its whole layout in code: a title, an explanation, three buttons, and the crash text from
 * the txt extra in a selectable monospace block. Reopening turns on safe mode through CrashLog,
 * starts MainActivity in a fresh task and kills this process. Sending starts CrashLog.sendPending
 * and only shows a toast. Closing finishes the activity and kills the process.
 */
package vn.lordetro.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import vn.lordetro.chat.nat.Ui

/**
 * Màn báo app vừa sập (CrashLog.install mở, extra "txt" là nội dung lỗi): mở lại ở chế độ an
 * toàn, gửi báo lỗi, hoặc đóng.
 */
class CrashActivity : Activity() {
    /**
     * Lazy because Ui needs the activity; px converts the layout sizes through it.
     */
    private val ui by lazy { Ui(this) }
    private fun px(v: Int) = ui.px(v)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(20), px(20), px(20), px(32))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.hv_ivory)); fitsSystemWindows = true; addView(root)
        })
        root.addView(text("App vừa gặp lỗi và phải đóng", 22f, getColor(R.color.hv_ink)).apply {
            typeface = Typeface.DEFAULT_BOLD
        })
        root.addView(text("Mở lại ở chế độ an toàn (tạm dùng chat bản web trong 10 phút) nếu app cứ sập. " +
            "Gửi báo lỗi giúp chúng tôi sửa nhanh hơn.", 15f, getColor(R.color.hv_muted)))
        root.addView(button("Mở lại (chế độ an toàn)", true) {
            // Set before MainActivity starts, so its reevalNative sees safe mode and keeps the
            // native chat pane off.
            CrashLog.setSafeMode(this, true)
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
            // Tiến trình ":crash" có thể đang giữ thư mục dữ liệu WebView (CookieManager khi gửi báo
            // lỗi): kết thúc nó để WebView của MainActivity mở lại được.
            android.os.Process.killProcess(android.os.Process.myPid())
        })
        root.addView(button("Gửi báo lỗi", false) {
            // Gửi khi đang đăng nhập; gửi không được thì tệp được giữ để lần mở app sau gửi lại.
            CrashLog.sendPending(this)
            Toast.makeText(this, "Đang gửi báo lỗi…", Toast.LENGTH_SHORT).show()
        })
        // Closing also kills the process, the same as reopening does.
        root.addView(button("Đóng", false) { finish(); android.os.Process.killProcess(android.os.Process.myPid()) })
        // A missing extra shows an empty block.
        root.addView(text(intent.getStringExtra("txt") ?: "", 12f, getColor(R.color.hv_muted)).apply {
            typeface = Typeface.MONOSPACE; setTextIsSelectable(true); setPadding(0, px(16), 0, 0)
        })
    }

    private fun text(s: String, size: Float, color: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); setPadding(0, px(4), 0, px(8))
    }

    private fun button(label: String, primary: Boolean, onClick: () -> Unit) = Button(this).apply {
        // Turns off the button's elevation animation and keeps a minimum height of 48 units
        // through px.
        text = label; isAllCaps = false; textSize = 15f; stateListAnimator = null; minHeight = px(48)
        setBackgroundResource(if (primary) R.drawable.btn_primary else R.drawable.btn_ghost)
        setTextColor(if (primary) Color.WHITE else getColor(R.color.hv_ink))
        // Full width (-1) and wrapped height (-2), with a gap above each button.
        layoutParams = LinearLayout.LayoutParams(-1, -2).also { it.topMargin = px(8) }
        setOnClickListener { onClick() }
    }
}
