package vn.lordetro.chat

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log

/**
 * Đổ chuông cuộc gọi đến qua Telecom (PhoneAccount tự quản): hệ thống biết máy đang có cuộc gọi
 * (tai nghe, chế độ lái xe, cuộc gọi khác) rồi mới gọi HvscConnectionService hiện thông báo.
 * Máy không có Telecom / không cho phép → hiện thẳng thông báo cuộc gọi.
 */
object TelecomHelper {
    private const val ACCOUNT = "hvsc_calls"
    private val main = Handler(Looper.getMainLooper())

    private fun handle(c: Context) =
        PhoneAccountHandle(ComponentName(c, HvscConnectionService::class.java), ACCOUNT)

    fun ring(c: Context, call: IncomingCall) {
        val app = c.applicationContext
        CallRegistry.app = app
        // Người dùng tắt thông báo cuộc gọi, hoặc đang giờ im lặng có chặn cả cuộc gọi.
        if (!NotifPrefs.on(app, "call")) { Log.i(TAG, "calls off"); return }
        if (NotifPrefs.quietCalls(app) && NotifPrefs.quietNow(app)) { Log.i(TAG, "quiet calls"); return }
        // Already ringing, taken or cancelled (FCM may deliver a push twice).
        if (CallRegistry.known(call.callId)) return
        if (!viaTelecom(app, call)) { Notifier.showCall(app, call); return }
        // Watchdog: Telecom answers with either a Connection or the failed callback (both lead to
        // showCall); when neither came, ring with the notification alone.
        main.postDelayed({
            if (!HvscConnectionService.has(call.callId) && !CallRegistry.known(call.callId)) Notifier.showCall(app, call)
        }, 3_000)
    }

    /** True when Telecom took the call; it then shows it through HvscConnectionService. */
    private fun viaTelecom(c: Context, call: IncomingCall): Boolean {
        return try {
            val tm = c.getSystemService(TelecomManager::class.java) ?: return false
            val h = handle(c)
            tm.registerPhoneAccount(PhoneAccount.builder(h, "Kivo Chat")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build())
            // The same keys IncomingCall.from reads, nested the way HvscConnectionService.callFrom
            // looks for them.
            val data = call.toIntent(Intent()).extras ?: Bundle()
            tm.addNewIncomingCall(h, Bundle().apply {
                putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, Bundle().apply { putBundle("hvsc_call", data) })
            })
            true
        } catch (e: Exception) {
            // No MANAGE_OWN_CALLS, no telecom feature, or the system refused the account.
            Log.w(TAG, "telecom: " + e.javaClass.simpleName); false
        }
    }

    /** Ends the Telecom connection of this call, if it still rings there. */
    fun end(id: String) = HvscConnectionService.finish(id, DisconnectCause.REMOTE)
}
