/*
 * Handles the native-screen switch: it saves the user's choice, shows a short toast saying which
 * mode now applies, then redraws the setup screen.
 */
package vn.lordetro.chat

import android.widget.Toast
import vn.lordetro.chat.nat.NativeCfg

class NativeLookToggle(private val activity: SetupActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        NativeCfg.setUserOn(activity, on)
        Toast.makeText(activity, if (on) "Đã bật màn native — quay lại tab Chat." else "Đã tắt — dùng bản web.", Toast.LENGTH_SHORT).show()
        activity.render()
    }
}
