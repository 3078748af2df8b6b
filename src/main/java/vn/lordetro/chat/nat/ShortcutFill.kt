package vn.lordetro.chat.nat

/** Điền nội dung shortcut vào ô gõ (không tự gửi): nối vào nội dung đang gõ, không ghi đè. */
internal class ShortcutFill(private val s: Shortcut, private val view: ChatView) : (Rs<String>) -> Unit {
    override fun invoke(r: Rs<String>) {
        // An Err falls back to the stored s.body, so a fill always happens.
        val text = if (r is Rs.Ok) r.v else s.body
        val cur = view.input.text.toString()
        // For example, "hi" plus "ok" gives "hi ok", and "hi\n" plus "ok" gives "hi\nok".
        val merged = when {
            cur.isBlank() -> text
            cur.endsWith(" ") || cur.endsWith("\n") -> cur + text   // đang nằm sẵn ở dòng mới/sau khoảng trắng → dán thẳng
            else -> "$cur $text"                                    // đang gõ dở → nối cách một khoảng trắng
        }
        view.input.setText(merged)
        // Puts the cursor at the end so typing continues after the inserted text.
        view.input.setSelection(view.input.text.length)
        view.input.requestFocus()
    }
}
