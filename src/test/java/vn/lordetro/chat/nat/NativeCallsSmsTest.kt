/*
 * Drives MainActivity under Robolectric against StubServer to check the native calls list, the SMS
 * inbox and the quick-SMS dialog, then checks the pure helper rules directly. Each test begins in
 * up(), which resets the server, logs in as staff and switches on the native screens before any
 * activity exists, so open() has to come after it. The view helpers walk the whole window tree and
 * match only shown views. until() keeps pumping the main looper so server replies and posted work
 * reach the UI.
 */
package vn.lordetro.chat.nat

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import vn.lordetro.chat.MainActivity
import vn.lordetro.chat.Prefs
import vn.lordetro.chat.StubServer

/** Calls, SMS inbox and quick SMS as MainActivity's native chat tab runs them against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NativeCallsSmsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var act: MainActivity

    /**
     * NativeCfg.reset() comes after the native_cfg write, so the activity built later reads the
     * flags stored here.
     */
    @Before fun up() {
        StubServer.ensure(); StubServer.reset(); StubServer.login()
        Prefs.setStaff(app, true); Prefs.setStr(app, "me_email", StubServer.STAFF); Prefs.setStr(app, "nat_pid", PID)
        // Each key switches on one native screen used below: chat, the calls list, the SMS inbox
        // and the quick-SMS dialog.
        val on = JSONObject(); for (k in listOf("chat", "calls", "sms", "smssend")) on.put(k, true)
        Prefs.setStr(app, "native_cfg", JSONObject().put("native_screens", on).toString()); NativeCfg.reset()
    }

    private fun open() { act = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Visits a parent before its children, depth first, so find() returns the outermost match in
     * layout order.
     */
    private fun all(v: View): Sequence<View> = sequence {
        yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i))) }
    private fun find(r: View = act.window.decorView, p: (View) -> Boolean) = all(r).firstOrNull { it.isShown && p(it) }
    private fun text(s: String, r: View = act.window.decorView) = find(r) { it is TextView && it.text.toString() == s }
    /**
     * && binds tighter than ||, so a text match must also have a click listener, while a
     * contentDescription match needs none. When nothing matches it throws at once instead of
     * letting a later wait time out.
     */
    private fun tap(s: String, r: View = act.window.decorView) =
        (find(r) { (it as? TextView)?.text?.toString() == s && it.hasOnClickListeners() || it.contentDescription == s }
            ?: throw AssertionError("no view '$s'")).performClick()
    /** Runs the main looper, fake clock moving, until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // The limit is wall-clock time, not looper time, so a condition that never holds fails
        // after about ten seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("condition not met")
            // Each round moves the paused looper clock 250 ms and then sleeps 20 ms, so work on
            // other threads can post its results before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(20)
        }
    }
    /**
     * Reads the server's own record, so assertions see what the app changed on the server and not
     * only what it drew.
     */
    private fun conv(id: String) = StubServer.stub("state").getJSONObject("convs").getJSONObject(id)

    /**
     * A cached page is shown at once, then the server's history replaces it. The test also covers
     * the missed-calls filter, the dial pad, back handling and calling back through the web view.
     */
    @Test fun callsTabShowsTheCachedPageThenHistoryWithPadAndCallBack() {
        // The cache key carries the website id from nat_pid; this entry is one missed incoming
        // call that the server's history does not contain.
        Prefs.setStr(app, "calls_cache_$PID", JSONArray().put(JSONObject().put("id", "old").put("direction", "in")
            .put("status", "missed").put("from", "0911000111")).toString())
        open(); tap("Cuộc gọi")
        assertNotNull(text("0911000111"))                 // cached first page at once
        until { text("Phạm Thu Hoa") != null }
        // The server's page replaces the cached rows rather than adding to them.
        assertNull(text("0911000111"))
        tap("Nhỡ"); until { text("Phạm Thu Hoa") == null && text("Lê Văn Nam") != null }
        tap("Tất cả"); until { text("Phạm Thu Hoa") != null }
        // Keys are found by their content descriptions. A three-digit number is treated as an
        // internal extension, the same rule isExternal("101") checks below.
        tap("Mở bàn phím gọi"); for (k in "101") tap("Phím $k")
        assertNotNull(text("Gọi máy nhánh nội bộ"))
        act.onBackPressed()                               // the pad closes first, the list stays
        assertNull(text("Gọi máy nhánh nội bộ")); assertNotNull(text("Phạm Thu Hoa"))
        // The click listener sits on the row two levels above the name TextView.
        text("Phạm Thu Hoa")!!.let { (it.parent.parent as View).performClick() }
        tap("Gọi lại")
        // Calling back is handed to the web view: the last evaluated script must name
        // ph-clickcall, the number and conversation cv1.
        val js = shadowOf(act.chat.web).lastEvaluatedJavascript
        assertTrue(js, js.contains("ph-clickcall") && js.contains("\"0912345678\"") && js.contains("\"cv1\""))
    }

    @Test fun smsTabCountsOtpActionsWithUndoAndReadAll() {
        open()
        (find { it is NativePane } as NativePane).switchTo("sms")
        until { text("Mã OTP  482913") != null }
        // The count labels give the total with new messages in brackets, and the spam class
        // counted on its own.
        assertNotNull(text("Tất cả · 3 (2 mới)")); assertNotNull(text("Spam · 1"))
        tap("Thao tác với tin của 0399888777")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)   // read, trust, spam, block
        until { text("Đã báo spam") != null && text("0399888777") == null }
        // Marking as spam is stored on the server as sms.class, and undo puts it back to customer.
        assertEquals("spam", conv("sms1").getJSONObject("sms").getString("class"))
        tap("Hoàn tác")
        until { text("0399888777") != null }
        assertEquals("customer", conv("sms1").getJSONObject("sms").getString("class"))
        tap("Đọc tất cả")
        // Read-all clears unread on the server for every thread in the visible list.
        until { conv("sms1").getInt("unread") == 0 && conv("sms2").getInt("unread") == 0 }
        assertEquals(1, conv("sms4").getInt("unread"))    // spam is not in the list it reads
    }

    @Test fun quickSmsFromACallRowIsSentAndFollowedUntilDelivered() {
        open(); tap("Cuộc gọi")
        until { text("Lê Văn Nam") != null }
        text("Lê Văn Nam")!!.let { (it.parent.parent as View).performClick() }
        tap("Gửi SMS")
        // The dialog has its own window, so the lookups below pass its decor view as the root.
        val d = ShadowDialog.getLatestDialog() as Dialog; val root = d.window!!.decorView
        // The recipient is shown with the middle digits masked; the full number only appears in
        // what is sent.
        until { text("+8498****321", root) != null }
        val body = find(root) { it is EditText && it.hint == "Nội dung tin nhắn" } as EditText
        body.setText("Chào anh")
        assertNotNull(find(root) { it is TextView && it.text.startsWith("Có dấu/ký tự lạ") })
        tap("Gửi SMS", root)
        until { text("Đã nhận", root) != null }
        // sms_out is keyed by message id. This test sends a single message, so the first key is
        // the one to read.
        val out = StubServer.stub("state").getJSONObject("sms_out").let { it.getJSONObject(it.keys().next()) }
        assertEquals("Chao anh" to "+84987654321", out.getString("body") to out.getString("to"))
        // The send carries the chosen sending number's id.
        assertEquals("n1", out.getString("number"))
    }

    @Test fun padCallsAndSmsRules() {
        // A 20-character input is full, so a further key press leaves it unchanged.
        val full = "1234567890".repeat(2); assertEquals(full, CallDialHelper.padPress(full, '1'))
        // A letter key is ignored while * is kept; two back presses on "1" end at the empty string
        // without failing.
        assertEquals("1*", CallDialHelper.padPress(CallDialHelper.padPress("1", 'a'), '*'))
        assertEquals("", CallDialHelper.padBack(CallDialHelper.padBack("1")))
        assertEquals("0912 345 678", CallDialHelper.prettyPhone("0912345678")); assertEquals("101", CallDialHelper.prettyPhone("101"))
        assertTrue(CallDialHelper.isExternal("0912345678")); assertFalse(CallDialHelper.isExternal("101"))
        // limit is fixed at 30, and the before cursor is URL-encoded, so ':' becomes %3A and '+'
        // becomes %2B.
        assertEquals("limit=30&dir=in&before=2026-06-13T05%3A00%3A00%2B07%3A00", CallDialHelper.callParams("in", "2026-06-13T05:00:00+07:00"))
        // The entry without an id is dropped, so single() holds.
        val out = CallDialHelper.parseCalls(JSONArray("""[{"id":"a","direction":"out","status":"missed"},{"direction":"in"}]""")).single()
        assertEquals("↗ Không bắt máy", CallDialHelper.dirArrow(out) + " " + CallDialHelper.statusLabel(out))
        val spam = Conv.from(JSONObject("""{"id":"s","channel":"sms","sms_class":"spam","unread":2}"""))
        assertEquals(listOf("read", "notspam"), SmsInboxHelper.actions(spam).map { it.first })
        // Read-all takes unread threads only and at most 30 of them: 40 unread plus one read gives
        // 30.
        assertEquals(30, SmsInboxHelper.readAllTargets(List(40) { spam } + spam.copy(unread = 0)).size)
        assertEquals(Filter(view = "sms", unread = true, q = "a", smsk = "otp"), SmsInboxHelper.filter("otp", " a ", true))
        // 160 accented characters against a limit of 155 give three segments and the too-long
        // message.
        assertEquals("160/155 ký tự · 3 phân đoạn — quá dài, hãy rút gọn", SmsQuickHelper.counter("ă".repeat(160), true, 155))
        assertEquals("", SmsQuickHelper.accentWarning("Chào", true))
        assertEquals("Bạn chỉ được chọn số của khách, không nhập số khác.", SmsQuickHelper.errorText(403, ""))
        assertEquals("x", SmsQuickHelper.errorText(429, "x")); assertEquals("Không gửi được (lỗi 500).", SmsQuickHelper.errorText(500, ""))
        val b = SmsQuickHelper.sendBody(SmsRef(callId = "c"), null, 1, "hi", "n1", "a-b_c")
        // The idempotency key keeps only letters and digits: "a-b_c" becomes "abc".
        assertEquals("""{"call_id":"c","to_idx":1,"body":"hi","number_id":"n1","idempotency_key":"abc"}""", b.toString())
        assertTrue(SmsQuickHelper.isFinal("unconfirmed") && !SmsQuickHelper.isFail("unconfirmed") && SmsQuickHelper.isFail("expired"))
        // A max_len above the cap is clamped to 612 when accents are allowed.
        assertEquals(612, SmsQuickHelper.parseInfo(JSONObject("""{"allow_accents":true,"max_len":9999}"""))!!.maxLen)
    }

    /**
     * The same id goes into nat_pid and into the calls cache key.
     */
    private companion object { const val PID = "01HVSCACME0000000000000001" }
}
