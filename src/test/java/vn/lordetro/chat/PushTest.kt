/*
 * Delivers messages to FcmService the way FCM would and checks the results: per-conversation
 * notifications with reply and read actions, quiet hours and hidden content, the channel chosen
 * for each push type, incoming calls through Telecom, decline, cancel and missed calls, the web
 * phone's ongoing-call notification, keep-alive, and crash reports. The last tests cover the rules
 * those jobs rest on, in IncomingCall, CallRegistry and CallInfo. Every push goes through push,
 * which drains the main looper so posted work has run before any assertion. Tests that need the
 * server log in to StubServer first and poll its "state" stub with await.
 */
package vn.lordetro.chat

import android.Manifest
import android.app.*
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.telecom.TelecomManager
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.security.Permission
import java.time.Duration
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vn.lordetro.chat.nat.CallDialHelper

/** The push jobs (a push delivered as FCM does, against the stand-in server), then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Read on each use, so it is always the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system NotificationManager, used to read posted notifications by tag and id.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Created on the first use in a test, after up has granted notifications.
     */
    private val fcm by lazy { Robolectric.buildService(FcmService::class.java).create().get() }
    /**
     * Shadow TelecomManager that records incoming calls and lets the test allow one through.
     */
    private val tm get() = shadowOf(app.getSystemService(TelecomManager::class.java))

    /**
     * Granted before every test so that pushes can post notifications.
     */
    @Before fun up() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    /**
     * Starts StubServer if needed, clears its state and logs in; only tests that talk to the
     * server call it.
     */
    private fun login() { StubServer.ensure(); StubServer.reset(); StubServer.login() }

    /**
     * Builds a RemoteMessage from the pairs, hands it straight to onMessageReceived, then idles
     * the main looper.
     */
    private fun push(vararg kv: Pair<String, String>) {
        fcm.onMessageReceived(RemoteMessage(mapOf(*kv))); shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * The pairs in kv go after the fixed keys, so a repeated key from kv wins in mapOf.
     */
    private fun msg(cid: String, vararg kv: Pair<String, String>) = push("type" to "msg", "conversation_id" to cid, "property_id" to PID, *kv)
    /**
     * Notifications are looked up by tag and id; most use id 1 with a tag such as c-<cid>.
     */
    private fun n(tag: String?, id: Int = 1): Notification? = nm.getNotification(tag, id)
    private fun text(tag: String) = n(tag)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Reads state[k][id] from StubServer's "state" stub, for example the record of one
     * conversation or call.
     */
    private fun server(k: String, id: String) = StubServer.stub("state").getJSONObject(k).getJSONObject(id)

    /** The server rings; the push rings through Telecom and HvscConnectionService to the call notification. */
    private fun ring(): Pair<String, Notification> {
        // StubServer starts a ring from this number and returns the call id that the push must
        // carry.
        val id = StubServer.stub("call", JSONObject().put("action", "ring").put("from", "0912345678"))
            .getJSONObject("data").getString("call_id")
        push("type" to "call", "call_id" to id, "property_id" to PID, "visit_phone" to "0912345678", "ts" to "${System.currentTimeMillis()}")
        // allowIncomingCall returns the connection Telecom created; showing its incoming UI leads
        // to the ringing notification read back under CallRegistry.notifId(id).
        tm.allowIncomingCall(tm.lastIncomingCall)!!.onShowIncomingCallUi()
        return id to nm.getNotification(CallRegistry.notifId(id))
    }

    @Test fun newTokenSubscribesAdoptsTheServerKeyAndSkipsWhileFresh() {
        login()
        // A short stored device key must be replaced: afterwards the pref equals the device_key
        // the server holds for this token.
        Prefs.setStr(app, "fcm_dk", "short")
        fcm.onNewToken("t")
        StubServer.await { Prefs.syncedKey(app) != null }
        val dk = Prefs.str(app, "fcm_dk")!!
        assertEquals(dk, server("push", Prefs.token(app)!!).getString("device_key"))
        val at = Prefs.syncedAt(app)
        // A second sync right away is skipped while the last one is fresh: after about one second
        // of idling (40 × 25 ms) syncedAt is unchanged.
        Registrar.sync(app)
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals(at, Prefs.syncedAt(app))
    }

    @Test fun messagePushesNotifyPerConversationWithReplyAndReadAll() {
        login()
        // Two conversations give two notifications and a badge of 2; a push without a title still
        // notifies.
        msg("cv2", "title" to "Chị Mai", "body" to "Còn phòng không?"); msg("cv3", "body" to "Giá?")
        val cv2 = n("c-cv2")!!
        assertEquals(listOf("Trả lời", "Đã đọc"), cv2.actions.map { it.title.toString() })
        assertEquals(2, Badge.get(app))
        // The reply action reads a RemoteInput result under ReplyReceiver.KEY_TEXT. Sending the
        // first action with it posts the reply, and the notification text changes to the sent
        // message.
        val fill = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(ReplyReceiver.KEY_TEXT).build()), fill,
            Bundle().apply { putCharSequence(ReplyReceiver.KEY_TEXT, "Dạ còn ạ") })
        cv2.actions[0].actionIntent.send(app, 0, fill)
        StubServer.await { text("c-cv2") == "Đã gửi: Dạ còn ạ" }
        // The summary notification (tag summary, id 2) carries the read-all action. It marks cv3
        // read on the server and clears every notification and the pending list.
        n("summary", 2)!!.actions[0].actionIntent.send()
        StubServer.await { server("convs", "cv3").getInt("unread") == 0 }
        assertNull(n("c-cv3")); assertNull(n("summary", 2)); assertTrue(ChatNotif.pending(app).isEmpty())
    }

    @Test fun quietHoursHiddenContentAndTheNativelyOpenChat() {
        // A push for the chat open natively posts nothing, but the final badge check shows it is
        // still counted.
        ChatNotif.setOpenCid("cv1"); msg("cv1", "body" to "a"); ChatNotif.setOpenCid("")
        assertNull(n("c-cv1"))
        // With n_hide on, the title and text are replaced by generic wording, so the sender and
        // the number in the body do not show.
        Prefs.setBool(app, "n_hide", true)
        msg("cv1", "title" to "Chị Mai", "body" to "Số em 0901")
        assertEquals("Tin nhắn mới" to "1 tin nhắn mới", n("c-cv1")!!.extras.getString(Notification.EXTRA_TITLE) to text("c-cv1"))
        // Quiet hours run from five minutes before to five minutes after the current time in
        // Asia/Ho_Chi_Minh, cut to HH:mm by take(5). Near midnight the window wraps: 23:58 gives
        // 23:53 to 00:03.
        val t = LocalTime.now(ZoneId.of("Asia/Ho_Chi_Minh"))
        Prefs.setBool(app, "n_quiet", true)
        Prefs.setStr(app, "n_qf", "${t.minusMinutes(5)}".take(5)); Prefs.setStr(app, "n_qt", "${t.plusMinutes(5)}".take(5))
        msg("cv5", "body" to "b")
        assertNull(n("c-cv5"))
        assertEquals(2, Badge.get(app))         // the open chat's push still counts, the quiet one does not
    }

    @Test fun guestReplyPostReminderAndUpdatePushes() {
        // A vmsg push needs no login and goes to the guest channel under tag v-<conversation_id>.
        push("type" to "vmsg", "conversation_id" to "g1", "body" to "Chào bạn")
        assertEquals(CH_GUEST, n("v-g1")!!.channelId)
        push("type" to "post_due", "post_id" to "p9", "text" to "Khai trương!")
        // The post reminder's content intent holds, as EXTRA_INTENT, an ACTION_SEND of the post
        // text.
        val share = shadowOf(n("post-p9")!!.contentIntent).savedIntent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "Khai trương!", share.action to share.getStringExtra(Intent.EXTRA_TEXT))
        // An update push only needs to post something on CH_SYSTEM.
        push("type" to "system", "kind" to "update")
        assertTrue(nm.allNotifications.any { it.channelId == CH_SYSTEM })
    }

    @Test fun incomingCallRingsAndAnswerOpensTheCallPage() {
        login()
        val (id, ringing) = ring()
        // The ringing notification's full-screen intent starts IncomingCallActivity with the
        // call's extras.
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(ringing.fullScreenIntent).savedIntent).setup().get()
        assertTrue(screen.findViewById<TextView>(R.id.info).text.contains("Số: 0912345678"))
        // Answer opens MainActivity with a URL ending in answer=<id> and removes the ringing
        // notification.
        screen.findViewById<View>(R.id.btnAnswer).performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.dataString!!.endsWith("answer=$id"))
        assertNull(nm.getNotification(CallRegistry.notifId(id)))
    }

    @Test fun declineEndsTheCallAsRejectedAndCancelLeavesAMissedCall() {
        login()
        val (a, ringA) = ring()
        // The decline action is the call notification's EXTRA_DECLINE_INTENT, and sending it makes
        // the server record the call as rejected.
        ringA.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        StubServer.await { server("calls", a).getString("status") == "rejected" }
        val (b, _) = ring()
        // Cancelling an untaken call with reason ended clears its ring and leaves miss-<id> with a
        // single call-back action.
        push("type" to "call_cancel", "call_id" to b, "reason" to "ended")
        assertNull(nm.getNotification(CallRegistry.notifId(b)))
        assertEquals("Gọi lại", n("miss-$b")!!.actions.single().title)
    }

    @Test fun webPhoneCallShowsTheClockAndHangsUpFromTheNotification() {
        // No login is needed; CallSession only works on the chat pane of a plain MainActivity.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        CallSession.start(act, act.chat, "0912345678", "")
        fun ongoing() = nm.allNotifications.firstOrNull { it.channelId == "call_ongoing" }
        // The number is grouped 4-3-3 in the title, and the text is the elapsed time starting at
        // 00:00.
        assertEquals("Đang gọi 0912 345 678" to "00:00", ongoing()!!.extras.let { it.getString(Notification.EXTRA_TITLE) to it.getString(Notification.EXTRA_TEXT) })
        // The single action hangs up by evaluating the ph-hangup script in the chat WebView.
        ongoing()!!.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CallDialHelper.jsInCall("ph-hangup"), shadowOf(act.chat.web).lastEvaluatedJavascript)
        // onFlags receives a JSON string that itself holds JSON, in the form evaluateJavascript
        // returns it. has true keeps the notification and has false removes it.
        CallSession.onFlags("\"{\\\"has\\\":true}\"")
        assertNotNull(ongoing())
        CallSession.onFlags("\"{\\\"has\\\":false}\"")
        assertNull(ongoing())
    }

    @Test fun keepAliveRunsOnlyForStaffWithTheSwitchOn() {
        KeepAliveService.setEnabled(app, true)
        // Turning the switch on starts nothing for a non-staff user; start launches the service
        // only once staff is set.
        assertNull(shadowOf(app).nextStartedService)
        Prefs.setStaff(app, true); KeepAliveService.start(app)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun aCrashIsWrittenShownAndSentOnTheNextStart() {
        // HvscApp installed CrashLog's handler; its System.exit is stopped here.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(p: Permission) {}
            override fun checkExit(status: Int) { throw SecurityException() }
        })
        // Calling the default handler directly writes crash.txt and starts CrashActivity. The
        // SecurityManager turns the handler's exit into an exception, and finally removes the
        // manager again.
        try { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error("boom")) }
        catch (_: SecurityException) {} finally { System.setSecurityManager(null) }
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, shown.component!!.className)
        assertTrue(shown.getStringExtra("txt")!!.contains("boom"))
        // On the next start, sendPending uploads crash.txt; the file's deletion marks the send as
        // done, and the server's first log holds the crash text.
        login(); CrashLog.sendPending(app)
        StubServer.await { !File(app.filesDir, "crash.txt").exists() }
        assertTrue(StubServer.stub("state").getJSONArray("logs").getJSONObject(0).getString("text").contains("boom"))
    }

    @Test fun staleCallPushesAreDroppedAndNoneRingWithCallsOff() {
        val now = System.currentTimeMillis()
        fun call(id: String, age: Long?, ttl: String = "45") =
            push("type" to "call", "call_id" to id, "ttl" to ttl, "ts" to (age?.let { "${now - it}" } ?: ""))
        // With ttl 45 s, s1 (61 s old) is dropped and s2 (59 s) rings; s3 (an hour old), s4 (dated
        // 10 s ahead) and s5 (no ts) also ring. With ttl 10 s, s6 (30 s old) is dropped and s8 (5
        // s old) rings.
        call("s1", 61_000); call("s2", 59_000); call("s3", 3_700_000); call("s4", -10_000); call("s5", null)
        call("s6", 30_000, ttl = "10"); call("s8", 5_000, ttl = "10")
        // With n_call off, even a brand-new call (s7) does not ring.
        Prefs.setBool(app, "n_call", false); call("s7", 0)
        // Each ring's extras carry the call under hvsc_call, so the ids can be compared in push
        // order.
        val rang = shadowOf(app.getSystemService(TelecomManager::class.java)).allIncomingCalls
            .map { it.extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)!!.getBundle("hvsc_call")!! }
        assertEquals(listOf("s2", "s3", "s4", "s5", "s8"), rang.map { it.getString("call_id") })
        // Remaining ring time, at least 15 s: 59 s old of 45 → 15 s; sent "later" → the full 45 s; a ttl of 10 → 15 s.
        assertEquals(listOf(15L, 45L, 15L), listOf(rang[0], rang[2], rang[4]).map { (it.getLong("deadline") - now + 500) / 1000 })
    }

    @Test fun pushTypesPickTheirChannelTagAndSwitch() {
        // Each type and sub picks a tag prefix and a channel: assign, sla, form_x giving form, a
        // plain reminder, and system, all for c1 with id 1.
        for ((t, sub) in listOf("assign" to "", "reminder" to "sla", "reminder" to "form_x", "reminder" to "", "system" to ""))
            push("type" to t, "sub" to sub, "conversation_id" to "c1")
        assertEquals(listOf(CH_ASSIGN, CH_SLA, CH_FORM, CH_REMIND, CH_SYSTEM),
            listOf("assign", "sla", "form", "reminder", "system").map { nm.getNotification("$it-c1", 1)!!.channelId })
        // With n_reminder off, a form reminder no longer notifies.
        Prefs.setBool(app, "n_reminder", false)
        push("type" to "reminder", "sub" to "form", "conversation_id" to "c2")
        assertNull(nm.getNotification("form-c2", 1))
        // A vip message goes to CH_VIP, with "VIP · " put before the title.
        push("type" to "msg", "vip" to "1", "conversation_id" to "c1", "property_id" to PID, "title" to "Mai")
        assertEquals(CH_VIP to "VIP · Mai", nm.getNotification("c-c1", 1)!!.let { it.channelId to it.extras.getString("android.title") })
    }

    @Test fun cancelClearsTheRingAndLeavesAMissedCallOnlyWhenNobodyTookIt() {
        // Shows a call directly through Notifier with a 30 s deadline, without FCM or Telecom.
        fun call(id: String, test: Boolean = false) =
            IncomingCall(id, "cv1", "Khách", PID, "Acme", System.currentTimeMillis() + 30_000, test).also { Notifier.showCall(app, it) }
        // Only ra, which ends with nobody taking it, gets a missed call: rb was handled, rc was
        // answered and rd is a test call.
        val a = call("ra"); CallRegistry.cancel(app, "ra", "ended")
        call("rb"); CallRegistry.handled("rb"); CallRegistry.cancel(app, "rb", "ended")
        call("rc"); CallRegistry.cancel(app, "rc", "answered")
        call("rd", test = true); CallRegistry.cancel(app, "rd", "ended")
        val ids = listOf("ra", "rb", "rc", "rd")
        assertEquals(listOf(true, false, false, false), ids.map { nm.getNotification("miss-$it", 1) != null })
        assertTrue(ids.all { CallRegistry.isCancelled(it) && nm.getNotification(CallRegistry.notifId(it)) == null })
        Notifier.showCall(app, a)                       // a cancelled call never rings again
        assertNull(nm.getNotification(a.notifId))
        // Ringing with the notification alone: past the deadline it turns into a missed call.
        val e = call("re")
        assertNotNull(nm.getNotification(e.notifId))
        // Idling 35 s passes the 30 s deadline, so the ringing notification is replaced by
        // miss-re.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35))
        assertNull(nm.getNotification(e.notifId))
        assertNotNull(nm.getNotification("miss-re", 1))
    }

    @Test fun incomingCallRoundTripsThroughAnIntent() {
        val c = IncomingCall("id1", "cv1", "Anh Tú", PID, "Acme", 123L, true, true)
        // toIntent and from carry every field across, so the parsed call equals the original.
        assertEquals(c, IncomingCall.from(c.toIntent(Intent())))
        // from returns null without call_id; with only call_id, the other fields get defaults.
        assertNull(IncomingCall.from(Intent()))
        val d = IncomingCall.from(Intent().putExtra("call_id", "x"))!!
        assertEquals(listOf("", "Khách", "Acme Chat", ""), listOf(d.convId, d.name, d.propName, d.propId))
        // A call with a property links to #/calls?p=<PID>&, while the bare call links to
        // #/calls?answer=x.
        assertTrue(c.answerUrl().endsWith("#/calls?p=$PID&") && d.answerUrl().endsWith("#/calls?answer=x"))
    }

    @Test fun callInfoLinesShowPhoneFourFieldsAndThreePages() {
        val long = "https://b.vn/" + "y".repeat(60)
        // The expected lines show the phone first, then the first four non-empty fields (B is
        // empty and skipped, E is past the limit), then three pages without their scheme, joined
        // by " · ", so d.vn, the fourth, is left out.
        CallInfo.fromData("i1", mapOf("visit_phone" to "0912", "visit_page" to "https://a.vn/x",
            "info" to """{"pages":["https://a.vn/x","$long","http://c.vn","d.vn"],"fields":{"Tên":"Mai","A":"1","B":"","C":"3","D":"4","E":"5"}}"""))
        CallInfo.fromData("i1", mapOf("info" to "{bad"))   // nothing found: the entry stays
        assertEquals("Số: 0912\nTên: Mai\nA: 1\nC: 3\nD: 4\nĐã xem: a.vn/x · ${long.drop(8).take(48)} · c.vn", CallInfo.get("i1")!!.lines())
        // forget removes the entry, so get returns null.
        CallInfo.forget("i1")
        assertNull(CallInfo.get("i1"))
    }

    /**
     * Property id carried by message and call pushes and expected in the answer URL.
     */
    companion object { const val PID = "01HVSCACME0000000000000001" }
}
