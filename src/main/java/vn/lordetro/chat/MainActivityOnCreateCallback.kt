package vn.lordetro.chat

class MainActivityOnCreateCallback(
    private val changed: Boolean,
    private val activity: MainActivity
) : () -> Unit {
        override fun invoke() {
            // Chỉ khi changed: tính lại native trên luồng UI.
            if (changed) activity.runOnUiThread {
                activity.reevalNative()
            }
        }
    }
