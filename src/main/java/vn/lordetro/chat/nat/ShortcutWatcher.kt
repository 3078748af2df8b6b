/*
 * Forwards every change in the query field to showShortcutsFill, passing the full shortcut list
 * each time rather than a narrowed one. The watcher holds only its constructor references and no
 * state of its own.
 */
package vn.lordetro.chat.nat

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

/** Lọc lại danh sách shortcut mỗi khi ô tìm kiếm thay đổi. */
class ShortcutWatcher(
    private val container: LinearLayout,
    private val all: List<Shortcut>,
    private val query: EditText,
    private val view: ChatView,
    private val dialog: AlertDialog
) : TextWatcher {
    /**
     * Only onTextChanged does work; the before and after hooks stay empty.
     */
    override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
    override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {
        showShortcutsFill(container, all, query, view, dialog)
    }
    override fun afterTextChanged(s: Editable?) {}
}
