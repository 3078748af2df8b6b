/*
 * Hosts the native chat UI inside one FrameLayout. A vertical shell holds a body frame above a
 * bottom tab bar: the inbox lives in the body from the start, and the calls and SMS views are
 * added there the first time they are chosen. Chat and customer views are added to the pane
 * itself, on top of the shell. Each child talks back through a Host object, which forwards to the
 * embedding Callbacks or to this pane's own navigation methods. While the pane is shown, a
 * generation-checked poll loop sends each batch of changes to the inbox, the open chat and the
 * visible section, and every guarded step reports a throw through onFallback with its tag.
 */
package vn.lordetro.chat.nat

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant
import kotlin.math.min
import org.json.JSONObject
import vn.lordetro.chat.ChatNotif
import vn.lordetro.chat.CrashLog

/**
 * Top-level native pane. Owns the inbox, the optional calls/SMS sections,
 * the chat and customer overlays and a single /changes live loop (the
 * inbox and the open chat both react to the same change stream).
 */
class NativePane(ctx: Context, private val cb: Callbacks) : FrameLayout(ctx) {

    /**
     * Every Host object below sends auth loss here, and the pane has no handling of its own for
     * it.
     */
    interface Callbacks {
        fun onAuthLost()
        /**
         * Fired after section switches and after the chat or customer overlay opens or closes, so
         * the host can ask canBack() again.
         */
        fun onBackChanged()
        /**
         * Receives a null cid from the inbox, calls, SMS and SMS-compose hosts, and a conversation
         * id from the chat and customer hosts.
         */
        fun onOpenWeb(cid: String?)
        /** A native feature failed; `reason` names it. */
        fun onFallback(reason: String)
        /** System open of a downloaded attachment. */
        fun onDownload(url: String, name: String, mime: String)
        /** Inbox unread total changed. */
        fun onUnread(n: Int)
        /** Native chat composer's + button → system picker. May deliver
         *  later or never; the composer tolerates both. */
        fun onPickFile(cb: (Uri?) -> Unit)
        // ── Calls ─────────────────────────────────────────────────────
        /** Start an outbound call; returns whether it was handled. */
        fun onDial(number: String, name: String, conv: String): Boolean
        /** Hand off to the system dialer. */
        fun onSystemDial(number: String)
        /** Multi-pick for the composer's gallery path. */
        fun onPickFiles(cb: (List<Uri>) -> Unit)
    }

    /**
     * This one instance is shared by every child view created here, and its pid decides whether
     * loop() must run init before it polls.
     */
    val repo = Repo(ctx)
    private val ui = Ui(ctx)
    /**
     * Used only to schedule the poll loop's next pass and its retries.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Stacks the inbox and the lazily built section views; switchTo keeps exactly one of them
     * visible.
     */
    private val body = FrameLayout(ctx)
    private lateinit var inbox: InboxView
    private var chat: ChatView? = null
    /**
     * Added to the pane rather than to body, so it covers the tab bar as well.
     */
    private var customer: CustomerView? = null   // overlay (one at a time)
    private var calls: CallsView? = null
    private var sms: SmsView? = null
    /**
     * The first show() calls inbox.start(), and later calls to show() only refresh it.
     */
    private var started = false          // inbox boots once
    /**
     * Takes one of the navViews keys "inbox", "calls" or "sms"; anything other than "inbox" makes
     * canBack() true.
     */
    private var section = "inbox"        // bottom-nav scope
    private val shell = LinearLayout(ctx)
    private val nav = LinearLayout(ctx)
    /**
     * Insertion order from init (inbox, calls, sms) sets the tab order.
     */
    private val navViews = LinkedHashMap<String, TextView>()

    // ── live /changes loop (inbox+active chat) ───────────────────────
    private var live = false
    /**
     * Bumped by every startLive and stopLive. A pass or callback holding an older value returns at
     * once, so a stop followed by a restart never leaves two loops running.
     */
    private var gen = 0
    /**
     * since is an ISO-8601 cursor that is later replaced by the one the server returns. backoff is
     * the retry delay in milliseconds after a failed poll.
     */
    private var since = ""; private var backoff = 1000L

    private fun callsOn() = NativeCfg.callsActive(context)
    private fun smsOn() = NativeCfg.smsActive(context)
    /**
     * The inbox, like any unknown key, is always enabled, while calls and SMS read their NativeCfg
     * flag again on every check.
     */
    private fun enabled(k: String) = when (k) { "calls" -> callsOn(); "sms" -> smsOn(); else -> true }

    /** Tab bar: shown only when at least two sections are active and no
     *  chat is open. A disabled section can never stay the active one. */
    private fun paintNav() {
        // With only SMS on, active is [inbox, sms], so the bar shows; with calls and SMS both off
        // only inbox is left and the bar hides.
        val active = navViews.keys.filter { enabled(it) }
        val show = active.size > 1 && chat == null
        nav.visibility = if (show) View.VISIBLE else View.GONE
        // If the current section's flag has been turned off, the pane falls back to the inbox; the
        // old view stays in body, just hidden.
        if (!enabled(section)) {
            section = "inbox"; calls?.visibility = View.GONE
            sms?.visibility = View.GONE; inbox.visibility = View.VISIBLE
        }
        for ((k, t) in navViews) {
            t.visibility = if (k in active) View.VISIBLE else View.GONE
            t.setTextColor(if (section == k) ui.red else ui.muted)
            // A count is shown only when it is positive, so a null or zero total gives the bare
            // label.
            t.text = when (k) {
                "inbox" -> "Hộp thư" + (inbox.unreadTotal?.takeIf { it > 0 }?.let { " ($it)" } ?: "")
                "sms" -> "SMS" + (inbox.smsUnread?.takeIf { it > 0 }?.let { " ($it)" } ?: "")
                else -> "Cuộc gọi"
            }
        }
    }

    /**
     * Does nothing for a disabled section. Otherwise it hides all three views, shows the chosen
     * one and refreshes it silently, even straight after its first start(). Any throw is reported
     * with the tag "section-<key>".
     */
    fun switchTo(k: String) {
        if (!enabled(k)) return
        guard("section-$k") {
            section = k
            calls?.visibility = View.GONE
            sms?.visibility = View.GONE
            inbox.visibility = View.GONE
            when (k) {
                "calls" -> {
                    // A section view is built and started only the first time it is chosen, and
                    // later switches reuse it.
                    if (calls == null) {
                        calls = CallsView(context, repo, callsHost)
                        body.addView(calls, FrameLayout.LayoutParams(-1, -1))
                        calls!!.start()
                    }
                    calls!!.visibility = View.VISIBLE
                    calls!!.refreshSilently()
                }
                "sms" -> {
                    if (sms == null) {
                        sms = SmsView(context, repo, smsHost)
                        body.addView(sms, FrameLayout.LayoutParams(-1, -1))
                        sms!!.start()
                    }
                    sms!!.visibility = View.VISIBLE
                    sms!!.refreshSilently()
                }
                else -> inbox.visibility = View.VISIBLE
            }
            paintNav()
            cb.onBackChanged()
        }
    }

    /** Routes to Calls and opens the dial pad, prefilled when a number
     *  is given. */
    fun openDialpad(number: String? = null) {
        if (!callsOn()) return
        switchTo("calls")
        // The safe call covers a switch whose view creation threw inside guard and so left calls
        // null.
        calls?.let { if (!number.isNullOrBlank()) it.openPad(number) else it.openPad() }
    }

    private val chatHost = object : ChatView.Host {
        override fun back() { closeChat() }
        override fun authLost() { cb.onAuthLost() }
        override fun openCustomer(cid: String, contact: JSONObject?, visitor: JSONObject?, name: String) {
            this@NativePane.openCustomer(cid, contact, visitor, name)
        }
        override fun openWeb(cid: String) { cb.onOpenWeb(cid) }
        // The inbox receives the conversation with unread forced to 0, because the user is viewing
        // it.
        override fun convChanged(c: Conv) { inbox.setLocal(c.copy(unread = 0)) }
        override fun download(url: String, name: String, mime: String) { cb.onDownload(url, name, mime) }
        override fun pickFile(cb: (Uri?) -> Unit) { this@NativePane.cb.onPickFile(cb) }
        override fun pickFiles(cb: (List<Uri>) -> Unit) { this@NativePane.cb.onPickFiles(cb) }
    }
    private val inboxHost = object : InboxView.Host {
        override fun openConv(c: Conv) { openConversation(c.id, c) }
        override fun authLost() { cb.onAuthLost() }
        override fun openWeb() { cb.onOpenWeb(null) }
        // Repaints the tabs so the inbox label shows the new count.
        override fun unreadChanged(n: Int) { cb.onUnread(n); paintNav() }
        // Returns false without switching when the SMS flag is off.
        override fun openSmsSection(): Boolean {
            if (!smsOn()) return false
            switchTo("sms"); return true
        }
    }
    private val callsHost = object : CallsView.Host {
        // Switching to the inbox first means the section under the chat is the inbox, so back
        // after closing the chat falls through to the host.
        override fun openConv(cid: String) { switchTo("inbox"); openConversation(cid) }
        override fun dial(number: String, name: String, conv: String) = cb.onDial(number, name, conv)
        override fun systemDial(number: String) = cb.onSystemDial(number)
        override fun authLost() { cb.onAuthLost() }
        override fun openWeb() { cb.onOpenWeb(null) }
        override fun sendSms(ref: SmsRef) {
            // The compose dialog's web fallback opens the web view with no conversation, and its
            // reason is dropped.
            guard("sms-compose") {
                SmsCompose(context, repo, ref, object : SmsCompose.Host {
                    override fun authLost() { cb.onAuthLost() }
                    override fun fallbackWeb(reason: String) { cb.onOpenWeb(null) }
                }).show()
            }
        }
    }
    private val customerHost = object : CustomerView.Host {
        override fun close() { closeCustomer() }
        // The overlay is closed before the chat opens, since openConversation leaves any customer
        // view in place.
        override fun openConv(id: String) { closeCustomer(); openConversation(id) }
        override fun authLost() { cb.onAuthLost() }
        override fun openWeb(cid: String) { cb.onOpenWeb(cid) }
    }
    private val smsHost = object : SmsView.Host {
        override fun openConv(c: Conv) { openConversation(c.id, c) }
        override fun authLost() { cb.onAuthLost() }
        override fun openWeb() { cb.onOpenWeb(null) }
        // Only the tab label changes; onUnread is driven by the inbox alone.
        override fun unreadChanged(n: Int) { paintNav() }
    }

    /**
     * The body takes all height left over (weight 1) above a 1px divider and the tab bar. The
     * inbox is built here but is not started until the first show().
     */
    init {
        inbox = InboxView(ctx, repo, inboxHost)
        body.addView(inbox, FrameLayout.LayoutParams(-1, -1))
        shell.orientation = LinearLayout.VERTICAL
        shell.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        nav.orientation = LinearLayout.HORIZONTAL
        nav.setBackgroundColor(ui.card); nav.visibility = View.GONE
        for (k in listOf("inbox", "calls", "sms")) {
            val t = ui.text("", 13.5f, ui.ink, true)
            t.gravity = Gravity.CENTER; t.minHeight = ui.px(46)
            t.setOnClickListener { switchTo(k) }
            navViews[k] = t
            nav.addView(t, LinearLayout.LayoutParams(0, -2, 1f))
        }
        shell.addView(ui.divider(), LinearLayout.LayoutParams(-1, ui.px(1)))
        shell.addView(nav, LinearLayout.LayoutParams(-1, -2))
        addView(shell, LayoutParams(-1, -1))
        paintNav()
    }

    fun openCustomer(cid: String, contact: JSONObject?, visitor: JSONObject?, name: String) {
        // Does nothing while the customer feature flag is off.
        if (!NativeCfg.customerActive(context)) return   // flag OFF
        guard("customer") {
            // Keeps at most one customer overlay; this also fires onBackChanged, so the host hears
            // about it twice.
            closeCustomer()
            val cv = CustomerView(context, repo, customerHost, cid, contact, visitor, name)
            customer = cv
            addView(cv, LayoutParams(-1, -1))
            cv.start()
            cb.onBackChanged()
        }
    }
    private fun closeCustomer() {
        customer?.let { removeView(it) }; customer = null
        cb.onBackChanged()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────
    fun canBack() = customer != null || chat != null || section != "inbox"
    /**
     * Unwinds in the order customer, chat, calls pad, then section, and returns false only on the
     * inbox with nothing open.
     */
    fun onBack(): Boolean {
        if (customer != null) { closeCustomer(); return true }
        if (chat != null) { closeChat(); return true }
        if (section == "calls") {        // pad sheet first, then section
            if (calls?.padOpen() == true) calls?.closePad() else switchTo("inbox")
            return true
        }
        if (section == "sms") { switchTo("inbox"); return true }
        return false
    }

    /**
     * Repaints the tabs for the current flags, refreshes the visible section and the inbox, and
     * marks the open chat as active again. startLive is a no-op if the loop is already running.
     */
    fun show() {
        visibility = VISIBLE
        paintNav()
        if (section == "calls") calls?.refreshSilently()
        if (section == "sms") sms?.refreshSilently()
        if (!started) {
            started = true
            guard("inbox-start") { inbox.start() }
        } else {
            guard("inbox-refresh") { inbox.refreshSilently() }
        }
        // Keep the open chat marked active so its notifications stay muted.
        chat?.let { ChatNotif.setOpenCid(it.cid) }
        chat?.refresh()
        startLive()
    }
    /**
     * stopLive bumps gen so any poll in flight is dropped, and clearing the open cid lets chat
     * notifications post again.
     */
    fun hide() { visibility = GONE; stopLive(); ChatNotif.setOpenCid("") }

    /**
     * Replaces any open chat. Opening and draining notifications comes before the view is built,
     * and noteOk runs only after start() returns without throwing.
     */
    fun openConversation(cid: String, seed: Conv? = null) {
        guard("open-chat") {
            chat?.let { removeView(it) }
            nav.visibility = View.GONE
            ChatNotif.setOpenCid(cid)       // foreground-native: no pushes
            ChatNotif.dismiss(context, cid) // + drain any already-posted
            val c = seed ?: repo.store.conv(repo.pid, cid)
            val cv = ChatView(context, repo, chatHost, cid, c)
            chat = cv
            addView(cv, LayoutParams(-1, -1))
            cv.start()
            cb.onBackChanged()
            NativeCfg.noteOk(context)
        }
    }

    /** Deep link → native chat. */
    fun openFromLink(cid: String, pid: String?) {
        // A pid from the link is taken only when the repo has none, and after init only Ok opens
        // the chat; other non-auth results are ignored.
        if (!pid.isNullOrEmpty() && repo.pid.isEmpty()) repo.setPid(pid)
        repo.init { r ->
            when (r) {
                is Rs.Ok -> openConversation(cid)
                is Rs.Auth -> cb.onAuthLost()
                else -> { }
            }
        }
    }

    /**
     * The customer overlay belongs to the chat, so it goes too. Refreshing afterwards picks up
     * changes made while the chat was open.
     */
    private fun closeChat() {
        customer?.let { removeView(it) }; customer = null
        chat?.let { removeView(it) }; chat = null
        ChatNotif.setOpenCid("")
        paintNav()
        cb.onBackChanged()
        inbox.refreshSilently()       // pick up our own last actions
        if (section == "sms") sms?.refreshSilently()
        if (section == "calls") calls?.refreshSilently()
    }

    /** Drops everything in-memory so the next session starts clean. */
    fun wipe() {
        customer?.let { removeView(it) }; customer = null
        chat?.let { removeView(it) }; chat = null
        // Stopping the loop before clearing the store means a poll already in flight fails the gen
        // check instead of writing into the emptied store.
        stopLive()
        ChatNotif.setOpenCid("")
        repo.store.clear()
        Img.clear()
    }

    /**
     * Each start takes a new gen value and resets backoff to 1000 ms.
     */
    private fun startLive() {
        if (live) return
        live = true; val my = ++gen
        // The cursor is seeded only once and kept across stop and start, so a later show() resumes
        // from the last cursor and fetches what arrived while hidden.
        if (since.isEmpty()) since = Instant.now().toString()
        backoff = 1000
        loop(my)
    }
    private fun stopLive() { live = false; gen++ }

    private fun loop(my: Int) {
        if (my != gen || !live) return
        // With no pid yet, the loop runs init first: Ok polls at once, Auth is reported, and any
        // other result retries after 5000 ms.
        if (repo.pid.isEmpty()) {
            repo.init { r ->
                if (my != gen) return@init
                if (r is Rs.Ok) loop(my)
                else if (r is Rs.Auth) cb.onAuthLost()
                else main.postDelayed({ loop(my) }, 5000)
            }
            return
        }
        // The cursor advances on every success, so a throwing apply() never
        // re-polls the same window. Network failures back off; an apply
        // exception continues at normal cadence.
        repo.poll(since) { r ->
            if (my != gen) return@poll
            // For repeated failures the delays run 1000, 2000, 4000, 8000, 16000, then 30000 ms
            // every time, until a success resets them to 1000.
            when (r) {
                is Rs.Ok -> {
                    // r.v pairs the next cursor (first) with the change list (second).
                    backoff = 1000; since = r.v.first
                    guard("changes") { apply(r.v.second) }
                    // Successful polls repeat every 200 ms.
                    main.postDelayed({ loop(my) }, 200)
                }
                is Rs.Auth -> { live = false; cb.onAuthLost() }
                else -> { main.postDelayed({ loop(my) }, backoff); backoff = min(backoff * 2, 30000L) }
            }
        }
    }

    /**
     * Per change it updates the inbox row and refreshes the open chat only when the ids match.
     */
    private fun apply(ch: List<Change>) {
        if (ch.isEmpty()) return
        for (c in ch) {
            inbox.applyChange(c)
            if (chat?.cid == c.id) chat?.refresh()
        }
        // Refresh the calls feed whenever a change rings or carries a preview.
        if (section == "calls" && ch.any { it.ringing || it.preview.isNotEmpty() }) calls?.refreshSilently()
        // SMS refreshes on any non-empty batch whatever its content, and the inbox does one full
        // refresh after all the per-change updates.
        if (section == "sms") sms?.refreshSilently()
        inbox.refreshSilently()
    }

    /**
     * Catching Throwable also traps Errors. Each failure is logged, recorded and counted against
     * the native mode, then reported through onFallback with this tag.
     */
    private inline fun guard(tag: String, f: () -> Unit) {
        try { f() }
        catch (e: Throwable) {
            Log.w("HvscChat", "native[$tag]", e)
            CrashLog.note("native-$tag", e)
            NativeCfg.noteFail(context)
            cb.onFallback(tag)
        }
    }
}
