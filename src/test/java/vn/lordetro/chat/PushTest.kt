package vn.lordetro.chat

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.telecom.TelecomManager
import android.view.View
import java.io.File
import java.security.Permission
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.firebase.messaging.RemoteMessage
import vn.lordetro.chat.nat.V42

/** Pushes delivered as FCM does, through FcmService and what it joins, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val fcm by lazy { Robolectric.buildService(FcmService::class.java).create().get() }
    private val tm get() = shadowOf(app.getSystemService(TelecomManager::class.java))

    @Before fun up() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StubServer.ensure(); StubServer.reset()
    }

    private fun push(vararg kv: Pair<String, String>) {
        fcm.onMessageReceived(RemoteMessage(mapOf(*kv))); shadowOf(Looper.getMainLooper()).idle()
    }
    private fun n(tag: String?, id: Int = 1): Notification? = nm.getNotification(tag, id)
    private fun text(tag: String) = n(tag)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun server(k: String, id: String) = StubServer.stub("state").getJSONObject(k).getJSONObject(id)

    /** Server rings a call; its push rings through Telecom → HvscConnectionService → the call notification. */
    private fun ring(): Pair<String, Notification> {
        val id = StubServer.stub("call", JSONObject().put("action", "ring").put("from", "0912345678"))
            .getJSONObject("data").getString("call_id")
        push("type" to "call", "call_id" to id, "property_id" to PID, "name" to "Anh Tú",
            "visit_phone" to "0912345678", "ts" to System.currentTimeMillis().toString())
        tm.allowIncomingCall(tm.lastIncomingCall)!!.onShowIncomingCallUi()
        return id to nm.getNotification(CallRegistry.notifId(id))
    }

    @Test fun newTokenSubscribesAdoptsTheServerKeyAndSkipsWhileFresh() {
        StubServer.login()
        Prefs.setStr(app, "fcm_dk", "short")
        fcm.onNewToken("t")
        StubServer.await { Prefs.syncedKey(app) != null }
        val dk = Prefs.str(app, "fcm_dk")!!
        assertTrue(dk.length >= 32)
        assertEquals(dk, server("push", Prefs.token(app)!!).getString("device_key"))
        val at = Prefs.syncedAt(app)
        Registrar.sync(app)
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals(at, Prefs.syncedAt(app))
    }

    @Test fun messagePushesNotifyPerConversationWithReplyAndReadAll() {
        StubServer.login()
        push("type" to "msg", "conversation_id" to "cv2", "property_id" to PID, "title" to "Chị Mai", "body" to "Còn phòng không?")
        push("type" to "msg", "conversation_id" to "cv3", "property_id" to PID, "title" to "Anh Nam", "body" to "Giá bao nhiêu?")
        val cv2 = n("c-cv2")!!
        assertEquals(listOf("Trả lời", "Đã đọc"), cv2.actions.map { it.title.toString() })
        assertEquals(2, Badge.get(app))
        val fill = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(ReplyReceiver.KEY_TEXT).build()), fill,
            Bundle().apply { putCharSequence(ReplyReceiver.KEY_TEXT, "Dạ còn ạ") })
        cv2.actions[0].actionIntent.send(app, 0, fill)
        StubServer.await { text("c-cv2") == "Đã gửi: Dạ còn ạ" }
        assertEquals("Dạ còn ạ", server("convs", "cv2").getJSONArray("msgs").let { it.getJSONObject(it.length() - 1) }.getString("body"))
        n("summary", 2)!!.actions[0].actionIntent.send()
        StubServer.await { server("convs", "cv3").getInt("unread") == 0 }
        assertNull(n("c-cv3")); assertNull(n("summary", 2)); assertTrue(ChatNotif.pending(app).isEmpty())
    }

    @Test fun quietHoursHiddenContentAndTheNativelyOpenChat() {
        ChatNotif.setOpenCid("cv1")
        push("type" to "msg", "conversation_id" to "cv1", "property_id" to PID, "body" to "a")
        assertNull(n("c-cv1"))
        ChatNotif.setOpenCid("")
        Prefs.setBool(app, "n_hide", true)
        push("type" to "msg", "conversation_id" to "cv1", "property_id" to PID, "title" to "Chị Mai", "body" to "Số em 0901")
        assertEquals("Tin nhắn mới" to "1 tin nhắn mới", n("c-cv1")!!.extras.getString(Notification.EXTRA_TITLE) to text("c-cv1"))
        val hcm = LocalTime.now(ZoneId.of("Asia/Ho_Chi_Minh"))
        Prefs.setBool(app, "n_quiet", true)
        Prefs.setStr(app, "n_qf", hcm.minusMinutes(5).toString().take(5)); Prefs.setStr(app, "n_qt", hcm.plusMinutes(5).toString().take(5))
        push("type" to "msg", "conversation_id" to "cv5", "property_id" to PID, "body" to "b")
        assertNull(n("c-cv5"))
        assertEquals(2, Badge.get(app))         // the open chat's push still counts; the quiet one does not
    }

    @Test fun guestReplyPostReminderAndUpdatePushes() {
        push("type" to "vmsg", "conversation_id" to "g1", "body" to "Chào bạn")
        assertEquals(CH_GUEST, n("v-g1")!!.channelId)
        push("type" to "post_due", "post_id" to "p9", "text" to "Khai trương giảm 20%!")
        val share = shadowOf(n("post-p9")!!.contentIntent).savedIntent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "Khai trương giảm 20%!", share.action to share.getStringExtra(Intent.EXTRA_TEXT))
        push("type" to "system", "kind" to "update", "title" to "Bản 0.9.12")
        assertTrue(nm.allNotifications.any { it.channelId == CH_SYSTEM })
    }

    @Test fun incomingCallRingsAndAnswerOpensTheCallPage() {
        StubServer.login()
        val (id, ringing) = ring()
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(ringing.fullScreenIntent).savedIntent).setup().get()
        assertTrue(screen.findViewById<android.widget.TextView>(R.id.info).text.contains("Số: 0912345678"))
        screen.findViewById<View>(R.id.btnAnswer).performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.dataString!!.endsWith("answer=$id"))
        assertNull(nm.getNotification(CallRegistry.notifId(id)))
    }

    @Test fun declineEndsTheCallAsRejectedAndCancelLeavesAMissedCall() {
        StubServer.login()
        val (a, ringA) = ring()
        ringA.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        StubServer.await { server("calls", a).getString("status") == "rejected" }
        val (b, _) = ring()
        push("type" to "call_cancel", "call_id" to b, "reason" to "ended")
        assertNull(nm.getNotification(CallRegistry.notifId(b)))
        assertEquals("Gọi lại", n("miss-$b")!!.actions.single().title)
    }

    @Test fun webPhoneCallShowsTheClockAndHangsUpFromTheNotification() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        CallSession.start(act, act.chat, "0912345678", "")
        fun ongoing() = nm.allNotifications.firstOrNull { it.channelId == "call_ongoing" }
        assertEquals("Đang gọi 0912 345 678", ongoing()!!.extras.getString(Notification.EXTRA_TITLE))
        ongoing()!!.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(V42.jsInCall("ph-hangup"), shadowOf(act.chat.web).lastEvaluatedJavascript)
        CallSession.onFlags("\"{\\\"has\\\":true}\"")
        assertTrue(ongoing() != null)
        CallSession.onFlags("\"{\\\"has\\\":false}\"")
        assertNull(ongoing())
    }

    @Test fun keepAliveRunsOnlyForStaffWithTheSwitchOn() {
        KeepAliveService.setEnabled(app, true)
        assertNull(shadowOf(app).nextStartedService)
        Prefs.setStaff(app, true)
        KeepAliveService.start(app)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val svc = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).get()
        assertEquals(7001, shadowOf(svc).lastForegroundNotificationId)
    }

    @Test fun aCrashIsWrittenShownAndSentOnTheNextStart() {
        // HvscApp installed CrashLog's handler; its System.exit is stopped here.
        try {
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(p: Permission) {}
                override fun checkExit(status: Int) { throw SecurityException("exit $status") }
            })
        } catch (_: UnsupportedOperationException) { assumeTrue(false) }
        try { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }
        catch (_: SecurityException) {} finally { System.setSecurityManager(null) }
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, shown.component!!.className)
        assertTrue(shown.getStringExtra("txt")!!.contains("boom"))
        StubServer.login()
        CrashLog.sendPending(app)
        StubServer.await { !File(app.filesDir, "crash.txt").exists() }
        assertTrue(StubServer.stub("state").getJSONArray("logs").getJSONObject(0).getString("text").contains("boom"))
    }

    companion object { const val PID = "01HVSCACME0000000000000001" }
}
