package vn.lordetro.chat.nat

import android.widget.Toast

/** Kết quả gửi lại tin trong bubble: thành công thì báo và tải lại, lỗi thì hiện thông báo lỗi. */
internal class BubbleRetry(private val view: ChatView) : (Rs<Unit>) -> Unit {
    override fun invoke(r: Rs<Unit>) {
        // Ok reloads from view.lastSeq; Err only shows r.msg, with no reload.
        when (r) {
            is Rs.Ok -> { Toast.makeText(view.context, "Đang gửi lại…", Toast.LENGTH_SHORT).show(); view.fetch(view.lastSeq) }
            is Rs.Err -> Toast.makeText(view.context, r.msg, Toast.LENGTH_SHORT).show()
            else -> {}
        }
    }
}
