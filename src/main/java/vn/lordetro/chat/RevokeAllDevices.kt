package vn.lordetro.chat

import org.json.JSONObject

// Thu hồi tất cả thiết bị trên server,
// rồi xoá dữ liệu local và tải lại danh sách ở main thread.
class RevokeAllDevices(private val activity: SetupActivity) : (String?) -> Unit {
    /**
     * The request runs on the caller's thread; only the local clearing is posted to main.
     */
    override fun invoke(s: String?) {
        if (s != null) {
            val csrf = Api.csrf(s)
            if (csrf != null) Api.req("POST", "auth/devices/revoke-all", s, JSONObject(), csrf)
        }
        // Local data is cleared even without a session or CSRF token.
        activity.main.post { Bio.clear(activity); activity.loadDevices() }
    }
}
