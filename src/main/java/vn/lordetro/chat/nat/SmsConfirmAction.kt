package vn.lordetro.chat.nat

/** Sau khi người dùng xác nhận: gọi thao tác của nút. */
internal class SmsConfirmAction(private val view: ChatView, private val btn: ChatBarHelper.Btn) : () -> Unit {
    /**
     * This is the same smsAct call as an unconfirmed click, made only once the prompt is accepted.
     */
    override fun invoke() { view.smsAct(btn.key) }
}
