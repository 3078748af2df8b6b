package vn.lordetro.chat

import org.json.JSONObject

// ===== Tài khoản: nút Xoá; nếu là tài khoản đang dùng thì thu hồi luôn trên máy chủ.
//      Làm mới lại màn để tài khoản biến mất khỏi danh sách. =====
class RevokeAccountAction(private val account: JSONObject, private val cur: String?, private val activity: SetupActivity) : () -> Unit {
    override fun invoke() {
        // Only the active account is revoked on the server, and this happens before its local data
        // is cleared.
        if (account.optString("id") == cur) Bio.revokeServer(account.getString("id"))
        Bio.clear(activity, account.getString("id")); activity.render()
    }
}
