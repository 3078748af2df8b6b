/*
 * Each start bumps gen, which stops tick loops left from earlier calls, then posts the
 * notification and polls once a second. tick asks the pane's WebView for the call flags, redraws
 * the clock and schedules itself again. onFlags records the mute and hold state. It calls stop
 * once the page reports no call after having shown one, or once the grace period has run out
 * without any call. stop bumps gen, forgets the pane and removes the notification. All state is
 * plain fields, so calls must stay on the main thread.
 */
package vn.lordetro.chat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject
import vn.lordetro.chat.nat.CallDialHelper

/**
 * Cuộc gọi đi mà web phone trong khung chat đang thực hiện (MainActivity bắt đầu khi bấm gọi).
 * Giữ một thông báo "đang gọi" với đồng hồ chạy và nút Kết thúc; mỗi giây hỏi trang còn cuộc gọi
 * không (CallDialHelper.JS_CALL_FLAGS) và tự kết thúc khi hết. Chỉ chạy trên luồng chính.
 */
object CallSession {
    private const val CH = "call_ongoing"
    /**
     * Fixed notification id, also used as the request code for both PendingIntents, so each repost
     * replaces them instead of adding new ones.
     */
    private const val NID = 7002
    /** The web phone may take a while to show its in-call controls after the dial. */
    private const val GRACE_MS = 30_000L
    private val main = Handler(Looper.getMainLooper())

    private var app: Context? = null
    private var pane: WeakReference<WebPane>? = null
    private var number = ""
    private var name = ""
    private var since = 0L
    /**
     * Set once the page reports an active call. After that, a missing call ends the session at
     * once; before that, only after GRACE_MS.
     */
    private var seen = false
    private var muted = false
    private var held = false
    /**
     * Generation counter. Every scheduled tick and every pending script result carries the value
     * it started with and is ignored after start or stop changes it.
     */
    private var gen = 0

    fun start(c: Context, pane: WebPane, number: String, name: String) {
        app = c.applicationContext
        // Creating a channel that already exists does no harm, so this runs on every start.
        c.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CH, "Cuộc gọi đang diễn ra", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Đồng hồ và nút kết thúc cuộc gọi từ app"
                setShowBadge(false)
            })
        this.pane = WeakReference(pane)
        this.number = number; this.name = name
        since = System.currentTimeMillis(); seen = false; muted = false; held = false
        // The first tick is posted below with this value; a new start or a stop invalidates it.
        val my = ++gen
        post()
        main.postDelayed({ tick(my) }, 1000)
    }

    /** Notification's "Kết thúc": clicks the web phone's hang-up control. */
    fun hangup() {
        // If the pane was collected there is nothing to click, so the session just ends.
        val p = pane?.get() ?: return stop()
        p.web.evaluateJavascript(CallDialHelper.jsInCall("ph-hangup")) { r ->
            // No hang-up control: the call is already over.
            if (r == "\"no\"") stop()
        }
    }

    private fun tick(my: Int) {
        if (my != gen) return
        // A destroyed (detached) WebView never answers evaluateJavascript: the call is over for us.
        val p = pane?.get()?.takeIf { it.web.isAttachedToWindow } ?: return stop()
        // The result is dropped if gen changed while the script was running.
        p.web.evaluateJavascript(CallDialHelper.JS_CALL_FLAGS) { if (my == gen) onFlags(it) }
        // Reposted every second so the clock advances; setOnlyAlertOnce keeps the updates silent.
        post()
        main.postDelayed({ tick(my) }, 1000)
    }

    /** [raw] is evaluateJavascript's JSON-quoted result of JS_CALL_FLAGS (or "null"). */
    internal fun onFlags(raw: String?) {
        // A stopped session ignores results that arrive late.
        if (pane == null) return
        // Wrapping raw in an array lets JSONArray unquote the JSON string result. "null" or
        // anything malformed leaves f null, which counts as no call.
        val f = try { JSONObject(JSONArray("[$raw]").getString(0)) } catch (_: Exception) { null }
        if (f?.optBoolean("has") == true) {
            seen = true; muted = f.optBoolean("muted"); held = f.optBoolean("held")
        } else if (seen || System.currentTimeMillis() - since > GRACE_MS) stop()
    }

    private fun stop() {
        gen++
        pane = null
        app?.let { NotificationManagerCompat.from(it).cancel(NID) }
    }

    private fun post() {
        val c = app ?: return
        if (!Notifier.canPost(c)) return
        val open = PendingIntent.getActivity(c, NID, Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val hang = PendingIntent.getBroadcast(c, NID, Intent(c, CallActionReceiver::class.java)
            .setAction("vn.lordetro.chat.HANGUP"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Uses the contact name, or the formatted number when the name is blank.
        val who = name.ifBlank { CallDialHelper.prettyPhone(number) }
        // Elapsed whole seconds; for example, 75 400 ms passes 75 to fmtClock.
        val text = CallDialHelper.fmtClock((System.currentTimeMillis() - since) / 1000) +
            (if (muted) " · Đã tắt mic" else "") + (if (held) " · Đang giữ máy" else "")
        val n = NotificationCompat.Builder(c, CH)
            .setSmallIcon(R.drawable.ic_stat).setColor(0xFFD0161C.toInt())
            .setContentTitle("Đang gọi $who").setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
            .setContentIntent(open)
            .addAction(NotificationCompat.Action.Builder(R.drawable.ic_close, "Kết thúc", hang).build())
            .build()
        // A SecurityException from a revoked notification permission is ignored; the next tick
        // simply tries again.
        try { NotificationManagerCompat.from(c).notify(NID, n) } catch (_: SecurityException) {}
    }
}
