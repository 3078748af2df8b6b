package vn.lordetro.chat.nat

import android.widget.Toast

/** Hoàn tác thành công: báo toast rồi tải lại head. */
internal class RefreshAfterUndo(private val view: ChatView) : (Rs<Unit>) -> Unit {
    override fun invoke(r: Rs<Unit>) {
        // An Err result is ignored: no toast and no refresh.
        if (r is Rs.Ok) { Toast.makeText(view.context, "Đã hoàn tác", Toast.LENGTH_SHORT).show(); view.refreshHead() }
    }
}
