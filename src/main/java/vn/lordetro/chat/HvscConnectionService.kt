package vn.lordetro.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Dịch vụ Telecom (self-managed) cho cuộc gọi đến của ứng dụng.
 */
class HvscConnectionService : ConnectionService() {

    /** Mỗi cuộc gọi đến có đúng một Connection; tra & dọn bằng callId. */
    companion object {
        /**
         * A concurrent map is used because the companion functions can be called from any thread.
         */
        private val live = ConcurrentHashMap<String, Connection>()

        fun has(id: String): Boolean = live.containsKey(id)

        /** Kết thúc mọi cuộc gọi đang giữ với cùng lý do [cause]. */
        fun finishAll(cause: Int) {
            // Keys are copied first because finish removes entries from the map.
            live.keys.toList().forEach { finish(it, cause) }
        }

        /** Ngắt và huỷ Connection của cuộc gọi [id], nếu còn giữ. */
        fun finish(id: String, cause: Int) {
            // Removing before disconnecting makes repeat calls for the same id do nothing, for
            // example onDisconnect after onAnswer.
            val c = live.remove(id) ?: return
            c.setDisconnected(DisconnectCause(cause)); c.destroy()
        }
    }

    /** Dựng lại cuộc gọi từ Bundle "hvsc_call" trong extras của yêu cầu. */
    private fun callFrom(r: ConnectionRequest): IncomingCall? =
        r.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)
            ?.getBundle("hvsc_call")
            ?.let { Intent().putExtras(it) }
            ?.let { IncomingCall.from(it) }

    override fun onCreateIncomingConnection(
        acc: PhoneAccountHandle?,
        r: ConnectionRequest,
    ): Connection {
        // Without "hvsc_call" data, Telecom gets a failed connection with ERROR.
        val call = callFrom(r)
            ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        val ctx: Context = applicationContext
        val conn = object : Connection() {

            /** Hiện thông báo cuộc gọi, trừ khi cuộc gọi đã bị huỷ. */
            override fun onShowIncomingCallUi() {
                // If the call is cancelled first, no notification appears, but the Connection
                // stays ringing until finished.
                if (!CallRegistry.isCancelled(call.callId)) {
                    Notifier.showCall(ctx, call)
                }
            }

            /** Nghe máy: bỏ thông báo, mở màn cuộc gọi để trả lời rồi ngắt Connection. */
            override fun onAnswer() {
                Notifier.cancelCall(ctx, call)
                CallRegistry.handled(call.callId)
                val i = Intent(ctx, IncomingCallActivity::class.java)
                    .setAction("vn.lordetro.chat.ANSWER")
                ctx.startActivity(call.toIntent(i).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // The Connection ends as soon as the call is answered. The call itself continues
                // in IncomingCallActivity.
                finish(call.callId, DisconnectCause.LOCAL)
            }

            /** Từ chối: gửi DECLINE tới CallActionReceiver rồi ngắt Connection. */
            override fun onReject() {
                val i = Intent(ctx, CallActionReceiver::class.java)
                    .setAction("vn.lordetro.chat.DECLINE")
                ctx.sendBroadcast(call.toIntent(i))
                finish(call.callId, DisconnectCause.REJECTED)
            }

            override fun onDisconnect() { finish(call.callId, DisconnectCause.LOCAL) }
            override fun onAbort() { finish(call.callId, DisconnectCause.CANCELED) }
        }
        // Cuộc gọi tự quản (self-managed).
        conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED)
        // Địa chỉ sip lấy từ tên khách, ký tự lạ thay bằng "_".
        val who = call.name.ifEmpty { "khach" }
        // "Anh Tú" becomes "Anh_T_". The display name below keeps the raw name.
        val handle = who.replace("[^A-Za-z0-9._-]".toRegex(), "_")
        conn.setAddress(Uri.fromParts("sip", handle, null), TelecomManager.PRESENTATION_ALLOWED)
        conn.setCallerDisplayName(call.name, TelecomManager.PRESENTATION_ALLOWED)
        conn.setRinging()
        // The call is registered only after setup, so a failed request never appears in live.
        live[call.callId] = conn
        return conn
    }

    /** Telecom không tạo được kết nối: hiện thông báo cuộc gọi thay thế. */
    override fun onCreateIncomingConnectionFailed(
        acc: PhoneAccountHandle?,
        r: ConnectionRequest?,
    ) {
        // This fallback notification has no Connection and no entry in live.
        val call = r?.let { callFrom(it) } ?: return
        Notifier.showCall(applicationContext, call)
    }

}
