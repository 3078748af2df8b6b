/*
 * Tracks incoming calls for the whole process in three concurrent maps. ringing holds calls whose
 * notification is up; done stamps calls handled here or already ended; cancelled stamps calls the
 * server ended. shown puts a call in ringing and schedules noAnswer on the main looper. handled,
 * unhandle and cancel move a call between these states, and noAnswer turns a call nobody touched
 * into a missed-call notice. Stamps older than an hour are pruned whenever a new call is shown.
 */
package vn.lordetro.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import androidx.core.app.NotificationManagerCompat
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Sổ cuộc gọi đến của tiến trình: cuộc nào đang đổ chuông, cuộc nào đã xử lý (nghe / từ chối /
 * dừng), cuộc nào server đã huỷ, và màn đổ chuông đang mở. Gọi được từ mọi luồng.
 */
object CallRegistry {
    /** Màn đổ chuông đang mở (IncomingCallActivity tự gắn / gỡ). */
    @Volatile var active: WeakReference<IncomingCallActivity>? = null

    private val ringing = ConcurrentHashMap<String, IncomingCall>()
    private val done = ConcurrentHashMap<String, Long>()        // callId → lúc xử lý
    private val cancelled = ConcurrentHashMap<String, Long>()   // callId → lúc bị huỷ
    private val main = Handler(Looper.getMainLooper())
    /**
     * One hour. prune drops older done and cancelled stamps, after which known and isCancelled no
     * longer report those ids.
     */
    private const val KEEP_MS = 3_600_000L

    /**
     * Same callId → same id, always positive, far from the small fixed ids (KeepAlive 7001,
     * tagged ids 1/2), and a multiple of 4 so notifId+1/+2 (request codes) stay inside this call.
     */
    fun notifId(callId: String): Int = 0x40000000 or ((callId.hashCode() and 0x0FFFFFFF) shl 2)

    fun isCancelled(id: String): Boolean = cancelled.containsKey(id)

    /** Shown, handled or cancelled already. */
    internal fun known(id: String) = ringing.containsKey(id) || done.containsKey(id) || cancelled.containsKey(id)

    /** The ringing notification is up: remember it and check for no answer after its deadline. */
    fun shown(call: IncomingCall) {
        prune()
        ringing[call.callId] = call
        // For example, a deadline 10 000 ms away gives a wait of 12 000 ms. A deadline already
        // past still waits 2 000 ms.
        val wait = (call.deadline - System.currentTimeMillis()).coerceAtLeast(0) + 2_000
        // The delayed check keeps this exact call object, so a later shown for the same id turns
        // this check into a no-op.
        main.postDelayed({ noAnswer(call) }, wait)
    }

    /** Answered, declined or stopped here: no more ringing and no missed-call notice. */
    fun handled(id: String) {
        // done is stamped before the call leaves ringing, so a later cancel finds it handled and
        // leaves no missed-call notice.
        done[id] = System.currentTimeMillis()
        ringing.remove(id)
        HvscConnectionService.finish(id, DisconnectCause.LOCAL)
    }

    /** Hands the call back to ringing (the unlock prompt was cancelled). */
    fun unhandle(call: IncomingCall) {
        done.remove(call.callId)
        ringing[call.callId] = call
    }

    /**
     * The server ended the call ([reason]: "answered" elsewhere, "declined", or the caller gave
     * up). Clears the ringing notification, tells an open screen, and when nobody answered leaves
     * a missed-call notice (the open screen leaves it itself through onRemoteCancel).
     */
    fun cancel(c: Context, id: String, reason: String) {
        // Stamped first, so isCancelled holds even if the screen or notification steps below do
        // something unexpected.
        cancelled[id] = System.currentTimeMillis()
        // Kept for noAnswer, which needs a context after the caller is gone.
        app = c.applicationContext
        // call is non-null only when the call was still ringing; a handled call was already
        // removed by handled.
        val call = ringing.remove(id)
        NotificationManagerCompat.from(c).cancel(notifId(id))
        val screen = active?.get()?.takeIf { it.callId() == id }
        when {
            screen != null -> screen.onRemoteCancel(reason)
            // A missed-call notice only for a non-test call that was still ringing and unhandled,
            // and that ended for a reason other than answered or declined.
            call != null && !done.containsKey(id) && reason != "answered" && reason != "declined" && !call.test ->
                Notifier.missedCall(c.applicationContext, call)
        }
        // Stamped after the notice decision, so the done check above saw the state from before
        // this cancel.
        done[id] = System.currentTimeMillis()
    }

    /** The deadline passed with the notification alone (no screen) and nobody took the call. */
    private fun noAnswer(call: IncomingCall) {
        // Identity check: the call was handled, cancelled or replaced by a newer object for the
        // same id.
        if (ringing[call.callId] !== call) return
        // An open ringing screen deals with its own timeout.
        if (active?.get()?.callId() == call.callId) return
        // Without a stored application context, nothing is cleared and the call stays in ringing.
        val app = app ?: return
        ringing.remove(call.callId)
        done[call.callId] = System.currentTimeMillis()
        NotificationManagerCompat.from(app).cancel(call.notifId)
        TelecomHelper.end(call.callId)
        if (!call.test) Notifier.missedCall(app, call)
        CallInfo.forget(call.callId)
    }

    /** The application context (kept by TelecomHelper.ring and cancel) for the no-answer check. */
    @Volatile internal var app: Context? = null

    private fun prune() {
        val old = System.currentTimeMillis() - KEEP_MS
        // Only done and cancelled are pruned. Entries leave ringing through handled, cancel or
        // noAnswer.
        done.values.removeIf { it < old }; cancelled.values.removeIf { it < old }
    }
}
