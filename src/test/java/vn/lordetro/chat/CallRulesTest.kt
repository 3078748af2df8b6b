package vn.lordetro.chat

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the push and call jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val fcm by lazy { Robolectric.buildService(FcmService::class.java).create().get() }
    private val pid = PushTest.PID

    @Before fun up() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    private fun push(vararg kv: Pair<String, String>) = fcm.onMessageReceived(RemoteMessage(mapOf(*kv)))

    @Test fun staleCallPushesAreDroppedAndNoneRingWithCallsOff() {
        val now = System.currentTimeMillis()
        fun call(id: String, age: Long?, ttl: String = "45") =
            push("type" to "call", "call_id" to id, "ttl" to ttl, "ts" to (age?.let { "${now - it}" } ?: ""))
        call("s1", 61_000); call("s2", 59_000); call("s3", 3_700_000); call("s4", -10_000); call("s5", null)
        call("s6", 30_000, ttl = "10")
        push("type" to "call")                          // no call_id
        Prefs.setBool(app, "n_call", false); call("s7", 0)
        val rang = shadowOf(app.getSystemService(TelecomManager::class.java)).allIncomingCalls
            .map { it.extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)!!.getBundle("hvsc_call")!! }
        assertEquals(listOf("s2", "s3", "s4", "s5"), rang.map { it.getString("call_id") })
        // Remaining ring time, at least 15 s: 59 s old of 45 → 15 s; not yet sent → the full 45 s.
        assertEquals(listOf(15L, 45L), listOf(rang[0], rang[2]).map { (it.getLong("deadline") - now + 500) / 1000 })
    }

    @Test fun pushTypesPickTheirChannelTagAndSwitch() {
        val kinds = listOf("assign" to "", "reminder" to "sla", "reminder" to "form_lead", "reminder" to "", "system" to "")
        for ((t, sub) in kinds) push("type" to t, "sub" to sub, "conversation_id" to "c1")
        assertEquals(listOf(CH_ASSIGN, CH_SLA, CH_FORM, CH_REMIND, CH_SYSTEM),
            listOf("assign", "sla", "form", "reminder", "system").map { nm.getNotification("$it-c1", 1)!!.channelId })
        Prefs.setBool(app, "n_reminder", false)
        push("type" to "reminder", "sub" to "form", "conversation_id" to "c2")
        assertNull(nm.getNotification("form-c2", 1))
        push("type" to "msg", "vip" to "1", "conversation_id" to "c1", "property_id" to pid, "title" to "Chị Mai")
        assertEquals(CH_VIP to "VIP · Chị Mai", nm.getNotification("c-c1", 1)!!.let { it.channelId to it.extras.getString("android.title") })
    }

    @Test fun cancelClearsTheRingAndLeavesAMissedCallOnlyWhenNobodyTookIt() {
        fun call(id: String, test: Boolean = false) =
            IncomingCall(id, "cv1", "Khách $id", pid, "Acme", System.currentTimeMillis() + 30_000, test).also { Notifier.showCall(app, it) }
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35))
        assertNull(nm.getNotification(e.notifId))
        assertNotNull(nm.getNotification("miss-re", 1))
        assertTrue(CallRegistry.notifId("ra") == a.notifId && CallRegistry.notifId("ra") != CallRegistry.notifId("rb"))
    }

    @Test fun incomingCallRoundTripsThroughAnIntent() {
        val c = IncomingCall("id1", "cv1", "Anh Tú", pid, "Acme", 123L, true, true)
        assertEquals(c, IncomingCall.from(c.toIntent(Intent())))
        assertNull(IncomingCall.from(Intent()))
        val d = IncomingCall.from(Intent().putExtra("call_id", "x"))!!
        assertEquals(listOf("", "Khách", "Acme Chat", ""), listOf(d.convId, d.name, d.propName, d.propId))
        assertTrue(c.answerUrl().endsWith("#/calls?p=$pid&"))       // a test call does not answer
        assertTrue(d.answerUrl().endsWith("#/calls?answer=x"))
    }

    @Test fun callInfoLinesShowPhoneFourFieldsAndThreePages() {
        val long = "https://b.vn/" + "y".repeat(60)
        CallInfo.fromData("i1", mapOf("visit_phone" to "0912", "visit_page" to "https://a.vn/x",
            "info" to """{"pages":["https://a.vn/x","$long","http://c.vn","d.vn"],"fields":{"Tên":"Mai","A":"1","B":"","C":"3","D":"4","E":"5"}}"""))
        CallInfo.fromData("i1", mapOf("info" to "{bad"))   // nothing found: the entry stays
        assertEquals("Số: 0912\nTên: Mai\nA: 1\nC: 3\nD: 4\nĐã xem: a.vn/x · ${long.removePrefix("https://").take(48)} · c.vn",
            CallInfo.get("i1")!!.lines())
        CallInfo.forget("i1")
        assertNull(CallInfo.get("i1"))
    }
}
