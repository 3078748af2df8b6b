package vn.lordetro.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the hang-up and decline actions of the call notification.
 * Declining cancels the call notification, marks the call handled, tells a
 * matching ringing screen to close and sends the decline in the background.
 */
class CallActionReceiver : BroadcastReceiver() {
    companion object { const val ACTION_DECLINE = "vn.lordetro.chat.DECLINE" }

    override fun onReceive(c: Context, i: Intent) {
        // A hang-up needs no call data from the intent, so it is handled before parsing.
        if (i.action == "vn.lordetro.chat.HANGUP") { CallSession.hangup(); return }
        val call = IncomingCall.from(i) ?: return
        // This runs for any action carrying a parsable call, not only decline.
        Notifier.cancelCall(c, call)       // cancels the call notification
        if (i.action != ACTION_DECLINE) return
        CallRegistry.handled(call.callId)
        // Tell the screen to step aside before the async decline goes out.
        CallRegistry.active?.get()?.takeIf { it.callId() == call.callId }?.onRemoteCancel("declined")
        // goAsync keeps the broadcast alive after onReceive returns; the PendingResult has to be
        // finished once the decline completes.
        decline(c, call, goAsync())
    }
}
