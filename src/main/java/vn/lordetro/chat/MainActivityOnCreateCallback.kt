package vn.lordetro.chat

class MainActivityOnCreateCallback(
    private val ch: Boolean,
    private val activity: MainActivity
) : () -> Unit {
        override fun invoke() {
            // Chỉ khi ch: tính lại native trên luồng UI.
            if (ch) activity.runOnUiThread {
                activity.reevalNative()
            }
        }
    }
