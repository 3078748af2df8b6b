package vn.lordetro.chat

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isVisible
import java.lang.ref.WeakReference

/**
 * Màn fullscreen lúc điện thoại kêu. Tự show lên cả khi khoá màn, giữ màn sáng,
 * tự dừng khi quá hạn của cuộc gọi.
 */
class IncomingCallActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())

    // Cuộc gọi đang hiện trong activity này; onNewIntent thay bằng cuộc mới.
    private var call: IncomingCall? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Counted once per activity instance; reuse through onNewIntent does not count again, and
        // onDestroy gives it back.
        Presence.ringing++
        CallRegistry.active = WeakReference(this)

        // From API 27 these calls replace the window flags, which are deprecated there.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display on for as long as this screen is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_incoming_call)

        findViewById<View>(R.id.btnAnswer).setOnClickListener { answer() }
        findViewById<View>(R.id.btnDecline).setOnClickListener { decline() }

        bind(intent)
    }

    // Activity được dùng lại: nhận cuộc mới vào luôn, không giữ extras của cuộc cũ.
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        bind(i)
    }

    // Gắn 1 cuộc vào activity, cho cả lần mở đầu lẫn lần nhận intent mới.
    private fun bind(i: Intent) {
        // An intent that does not parse into a call closes the screen.
        val c = IncomingCall.from(i)
        if (c == null) {
            finish()
            return
        }
        // An earlier call this screen still rings, kept in case the new one is already over.
        val prev = call?.takeIf { !done }
        call = c
        // A reused activity may hold a finished call, so the flag is cleared for the new one.
        done = false

        // The answer action skips drawing the screen and answers at once.
        if (i.action == ACTION_ANSWER) {
            answer()
            return
        }

        // Already past its deadline: clear the notification and, unless an earlier call still rings
        // here, close without recording a missed call.
        if (c.deadline <= System.currentTimeMillis()) {
            Notifier.cancelCall(this, c)
            if (prev != null) { call = prev; return }
            finish()
            return
        }
        // Activity có thể được dùng lại nên phải vẽ lại toàn bộ.
        findViewById<TextView>(R.id.name).text = c.name
        findViewById<TextView>(R.id.avatar).text = Notifier.initial(c.name)
        findViewById<TextView>(R.id.prop).text =
            (if (c.internal) "Gọi nội bộ · " else "") + c.propName +
                if (c.test) " · cuộc gọi thử" else ""
        findViewById<TextView>(R.id.info).apply {
            val l = CallInfo.get(c.callId)?.lines().orEmpty()
            text = l
            isGone = l.isEmpty()
        }
        pulse()
        // Drops ticks, polls and greet retries left from an earlier call before new loops start;
        // otherwise two countdowns would run side by side.
        handler.removeCallbacksAndMessages(null)
        greet = null
        findViewById<TextView>(R.id.greet).isGone = true
        loadGreet(c)
        tick()
        poll()
    }

    private var anim: android.animation.AnimatorSet? = null

    private fun pulse() {
        val rings = findViewById<View>(R.id.pulse)
        // Rebinding must not stack a second animation on the same view.
        anim?.cancel()
        anim = android.animation.AnimatorSet().apply {
            playTogether(
                listOf(
                    ObjectAnimator.ofFloat(rings, View.SCALE_X, 1f, 1.45f),
                    ObjectAnimator.ofFloat(rings, View.SCALE_Y, 1f, 1.45f),
                    ObjectAnimator.ofFloat(rings, View.ALPHA, 0.7f, 0f),
                ).onEach { it.repeatCount = ObjectAnimator.INFINITE; it.duration = 1400 }
            )
            start()
        }
    }

    // Lời chào của khách, hiện trên màn trước khi nhân viên trả lời.
    private var greet: Greet? = null

    // Tải lời chào; nếu không lấy được phản hồi thì thử lại một lần sau 2s.
    internal fun loadGreet(c: IncomingCall, retry: Boolean = true) {
        if (c.test || c.internal || c.propId.isEmpty()) return
        Api.withSession { s ->
            val resp = try { s?.let { Api.callGet(it, c.propId, c.callId) } } catch (_: Exception) { null }
            val g = Greet.parse(resp?.optJSONObject("greet"), System.currentTimeMillis())
            handler.post {
                // Drop the result if this screen has finished or another call replaced this one.
                if (done || call !== c) return@post
                when {
                    g != null -> { greet = g; paintGreet() }
                    resp == null && retry -> handler.postDelayed({
                        // retry is false here, so there is at most one retry.
                        if (!done && call === c) loadGreet(c, false)
                    }, 2000)
                }
            }
        }
    }

    internal fun paintGreet() {
        val g = greet ?: return
        findViewById<TextView>(R.id.greet).apply {
            // The text depends on the current time, so each tick repaints it.
            text = g.text(System.currentTimeMillis())
            if (!isVisible) isVisible = true
        }
    }

    private fun tick() {
        val c = call ?: return
        // Whole seconds, rounded down: 2500 ms left shows 2s, and under 1000 ms gives 0, which
        // counts as missed.
        val left = ((c.deadline - System.currentTimeMillis()) / 1000).toInt()
        if (left <= 0) return missed()
        findViewById<TextView>(R.id.countdown).text = "Tự dừng sau ${left}s"
        paintGreet()
        handler.postDelayed({ tick() }, 1000)
    }

    // Hỏi trạng thái cuộc gọi trên server mỗi 3s: đã có người nghe thì dừng,
    // còn đổ chuông thì hỏi tiếp, trạng thái khác thì coi là cuộc nhỡ.
    private fun poll() {
        val c = call ?: return
        // Internal calls are still polled; only test calls and calls without propId are not.
        if (c.test || c.propId.isEmpty()) return
        handler.postDelayed({
            if (done || call !== c) return@postDelayed
            Api.withSession { s ->
                val st = s?.let { Api.callStatus(it, c.propId, c.callId) }
                handler.post {
                    if (done || call !== c) return@post
                    when (st) {
                        "answered", "talking" -> stop("Cuộc gọi đã có người nghe.")
                        "ringing", null -> poll()
                        else -> missed()
                    }
                }
            }
        }, 3000)
    }

    /**
     * Closes without clearing the notification or registry and without a toast. It may be called
     * from any thread, so the work runs on the UI thread.
     */
    fun dismissSilently() {
        runOnUiThread {
            if (done) return@runOnUiThread
            done = true
            handler.removeCallbacksAndMessages(null)
            anim?.cancel()
            finishAndRemoveTask()
        }
    }

    /**
     * Null once the call is handled, so a closing screen is not reported as ringing.
     */
    fun callId(): String? = if (done) null else call?.callId

    fun onRemoteCancel(reason: String) {
        runOnUiThread {
            if (done) return@runOnUiThread
            when (reason) {
                "answered" -> stop("Cuộc gọi đã có người nghe.")
                "declined" -> stop(null)
                else -> missed()
            }
        }
    }

    private var done = false

    /**
     * The done flag makes this run once, even when stop, missed and remote cancel race.
     */
    private fun stop(msg: String?) {
        val c = call ?: return
        if (done) return
        done = true
        Notifier.cancelCall(this, c)
        CallRegistry.handled(c.callId)
        TelecomHelper.end(c.callId)
        CallInfo.forget(c.callId)
        handler.removeCallbacksAndMessages(null)
        anim?.cancel()
        if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        finishAndRemoveTask()
    }

    private fun missed() {
        val c = call ?: return
        if (done) return
        // Test calls leave no missed-call notice.
        if (!c.test) Notifier.missedCall(this, c)
        stop(null)
    }

    private fun decline() {
        val c = call ?: return
        // stop runs first so the screen is finished before the decline is sent, which uses the
        // application context for that reason.
        stop(null)
        vn.lordetro.chat.decline(applicationContext, c)
    }

    private fun answer() {
        val c = call ?: return
        if (done) return
        // Set before the keyguard prompt so a second tap or a late poll cannot act on this call.
        done = true
        Notifier.cancelCall(this, c)
        CallRegistry.handled(c.callId)
        handler.removeCallbacksAndMessages(null)
        anim?.cancel()

        val ctx = this
        fun open() {
            startActivity(
                Intent(ctx, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(android.net.Uri.parse(c.answerUrl()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finishAndRemoveTask()
        }

        val km = getSystemService(KeyguardManager::class.java)
        if (km.isKeyguardLocked) {
            // Máy đang khoá: phải mở khoá trước khi MainActivity lên.
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = open()
                // Hands the call back to the notification and restarts the countdown and poll
                // that were removed above.
                override fun onDismissCancelled() {
                    done = false
                    CallRegistry.unhandle(c)
                    Toast.makeText(ctx, "Mở khoá máy để nghe cuộc gọi.", Toast.LENGTH_SHORT).show()
                    Notifier.showCall(applicationContext, c)
                    tick(); poll()
                }
                // On error, still open the call.
                override fun onDismissError() = open()
            })
        } else {
            open()
        }
    }

    override fun onDestroy() {
        // A newer instance may already be registered; only clear the entry if it is this one.
        if (CallRegistry.active?.get() === this) CallRegistry.active = null
        // Trả lại bộ đếm đã tăng trong onCreate.
        Presence.ringing = (Presence.ringing - 1).coerceAtLeast(0)
        handler.removeCallbacksAndMessages(null)
        anim?.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_ANSWER = "vn.lordetro.chat.ANSWER"
    }
}
