package vn.lordetro.chat.nat

/** Bấm nút thao tác: nút cần xác nhận (Chặn) thì hỏi lại trước, còn lại gọi thẳng. */
internal class SmsClick(private val btn: ChatBarHelper.Btn, private val view: ChatView) : () -> Unit {
    override fun invoke() {
        if (btn.confirm) {
            // The prompt text is fixed to blocking, so any button with confirm set shows it.
            view.confirm("Chặn người gửi này? Tin của họ vào Spam và không thông báo.",
                SmsConfirmAction(view, btn))
        } else {
            view.smsAct(btn.key)
        }
    }
}
