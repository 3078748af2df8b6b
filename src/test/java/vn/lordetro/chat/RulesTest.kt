/*
 * Checks the app's own rules under Robolectric: filter parameters and matching, menu assembly from
 * saved prefs, OTP and time formatting, SMS inbox counts, phone and dial rules, compose blockers,
 * greeting playback, quiet hours, store caps and JSON round trips. Most inputs come from conv, a
 * small JSON conversation parsed by Conv.from, so each case gives only the fields it needs. Tests
 * that write Prefs share the Robolectric application, so the menu and quiet-hours tests undo their
 * settings at the end.
 */
package vn.lordetro.chat

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import vn.lordetro.chat.nat.Conv
import vn.lordetro.chat.nat.Filter
import vn.lordetro.chat.nat.Fmt
import vn.lordetro.chat.nat.Msg
import vn.lordetro.chat.nat.Store
import vn.lordetro.chat.nat.CallDialHelper
import vn.lordetro.chat.nat.SmsInboxHelper
import vn.lordetro.chat.nat.SmsQuickHelper

/** The app's own rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The id defaults to c1, but a pair with key id replaces it, since the pairs are put
     * afterwards; contact is set only when given.
     */
    private fun conv(vararg kv: Pair<String, Any>, contact: JSONObject? = null): Conv {
        val j = JSONObject().put("id", "c1")
        for ((k, v) in kv) j.put(k, v)
        if (contact != null) j.put("contact", contact)
        return Conv.from(j)
    }

    @Test fun filterParamsAndLocalMatching() {
        // The SMS view is expected to send sms=1 with view=all and the SMS kind as folder; page
        // follows the argument and limit stays 30.
        assertEquals("sms=1&view=all&folder=spam&page=2&limit=30", Filter(view = "sms", smsk = "spam").params(2))
        assertEquals("folder=chats&view=mine&status=open&unread=1&q=a+b&channel=zalo_oa&page=1&limit=30",
            Filter(view = "mine", status = "open", unread = true, q = " a b ", channel = "zalo_oa").params(1))
        assertEquals("folder=trash&view=all&page=1&limit=30", Filter(status = "open", folder = "trash").params(1))
        val sms = conv("channel" to "sms", "sms_class" to "otp", "unread" to 1)
        // The default filter hides this otp SMS, while a text query, or the SMS view with the same
        // kind, matches it.
        assertFalse(Filter().matches(sms, "u"))
        assertTrue(Filter(q = "Khách").matches(sms, "u"))
        assertTrue(Filter(view = "sms", smsk = "otp").matches(sms, "u"))
        assertFalse(Filter(view = "sms", smsk = "spam").matches(sms, "u"))
        val web = conv("assignee_id" to "u2", "status" to "open")
        // Assigned to u2 and carrying no unread value, so the mine view, the unassigned view and
        // the unread-only filter all reject it for u1.
        assertFalse(Filter(view = "mine").matches(web, "u1"))
        assertFalse(Filter(view = "unassigned").matches(web, "u1"))
        assertFalse(Filter(unread = true).matches(web, "u1"))
        assertFalse(Filter().matches(conv("status" to "spam"), "u1"))
    }

    @Test fun menuFiltersItemsAndFallsBackToDefaultFooter() {
        // Reset on both sides of the test so this menu does not reach other tests sharing the
        // application.
        Menu.reset()
        Prefs.setStr(app, "menu_default", JSONObject()
            .put("footer", JSONArray("""[{"id":"chat","type":"chat"},{"id":"x","type":"web","url":"https://x.example/"}]"""))
            .put("more", JSONArray("""[{"id":"a","type":"web","url":"http://plain.example/"},{"id":"b","type":"calls"},
                {"id":"c","type":"web","url":"https://c.example/","roles":["staff"],"warn":"zalo"},{"id":"d","type":"web","url":"https://d.example/","enabled":false},{"id":"e","type":"web","url":"https://e e.example/","roles":["staff"]}]""")).toString())
        // Home always leads and more always ends; web item x stays out of the footer, and calls
        // joins only when the boolean is true.
        assertEquals(listOf("home", "chat", "more"), Menu.footer(app, "", false).map { it.id })
        assertEquals(listOf("home", "chat", "calls", "more"), Menu.footer(app, "", true).map { it.id })
        // With the boolean false more is empty; with it true a, b and d drop out, leaving c and e.
        assertEquals(emptyList<String>(), Menu.more(app, "", false).map { it.id })
        val staffMore = Menu.more(app, "", true)
        assertEquals(listOf("c", "e"), staffMore.map { it.id })
        assertEquals(Menu.ZALO_WARN, staffMore[0].warn)
        assertEquals("c", Menu.itemForHost(app, "", true, "www.c.example")?.id)   // past the url URI can't parse
        Menu.reset()
    }

    @Test fun otpAndShortTimes() {
        // The six-digit code is returned rather than the single digit later in the text.
        assertEquals("482913", Fmt.otp("Ma xac thuc cua ban la 482913, het han sau 5 phut"))
        assertEquals("7788", Fmt.otp("So du 1.500.000 VND, ma 7788"))
        assertEquals("", Fmt.otp("Thanh toan 1.500.000"))
        // The expectations imply a UTC+7 display zone: 02:40 UTC on now's day prints 09:40, the
        // previous day prints day/month, and a time in the previous year adds two year digits.
        val now = Instant.parse("2026-06-13T05:00:00Z")
        assertEquals("09:40", Fmt.short("2026-06-13T02:40:00Z", now))
        assertEquals("12/06", Fmt.short("2026-06-12T02:40:00Z", now))
        assertEquals("31/12/25", Fmt.short("2025-12-31T02:40:00+07:00", now))
        assertEquals("", Fmt.short("not a time", now))
    }

    @Test fun smsInboxOtpFreshnessAndCounts() {
        val now = Instant.parse("2026-06-13T05:00:00Z")
        val otp = conv("sms_class" to "otp", "last_msg_preview" to "OTP: 123456", "last_msg_at" to "2026-06-13T04:50:00Z")
        // The OTP came ten minutes before now: it is fresh at exactly ten minutes, stale one
        // second later, and fresh again if dated after now.
        assertTrue(SmsInboxHelper.fresh(otp, now))
        assertFalse(SmsInboxHelper.fresh(otp, now.plusSeconds(1)))
        assertTrue(SmsInboxHelper.fresh(otp.copy(lastAt = "2026-06-13T05:01:00Z"), now))
        assertNull(SmsInboxHelper.latestOtp(listOf(otp.copy(smsClass = "customer")), now))
        assertEquals("123456", SmsInboxHelper.latestOtp(listOf(otp.copy(id = "old", lastAt = "2026-06-13T03:00:00Z"), otp), now)?.second)
        val meta = JSONObject("""{"customer":{"unread":2,"total":5},"otp":{"unread":1,"total":3},"system":{"unread":4,"total":9},"spam":{"unread":7}}""")
        // Unread across kinds adds customer and otp only, 2 + 1 = 3; asking for spam gives 0
        // despite its 7, and system gives its own 4.
        assertEquals(3, SmsInboxHelper.unread(meta, ""))
        assertEquals(0, SmsInboxHelper.unread(meta, "spam"))
        assertEquals(4, SmsInboxHelper.unread(meta, "system"))
        // The total adds customer, otp and system, 5 + 3 + 9 = 17.
        assertEquals(17, SmsInboxHelper.total(meta, ""))
    }

    @Test fun smsComposeValidation() {
        // A leading 0 becomes +84 and spaces are removed, for mobiles and the eleven-digit
        // landline alike.
        assertEquals("+84912345678", SmsQuickHelper.normVnPhone("0912 345 678"))
        assertEquals("+84912345678", SmsQuickHelper.normVnPhone("+84 912345678"))
        assertEquals("+842812345678", SmsQuickHelper.normVnPhone("02812345678"))
        assertNull(SmsQuickHelper.normVnPhone("+1 912345678"))
        assertNull(SmsQuickHelper.normVnPhone("0112345678"))
        // 160 plain characters fit one part and 161 need two; 71 accented letters already need
        // two, matching the 70-character single Unicode SMS.
        assertEquals(1, SmsQuickHelper.parts("a".repeat(160)))
        assertEquals(2, SmsQuickHelper.parts("a".repeat(161)))
        assertEquals(2, SmsQuickHelper.parts("ă".repeat(71)))
        val info = SmsQuickHelper.parseInfo(JSONObject("""{"numbers":[{"id":"n1","enabled":true}],"to_options":[],"max_len":20}"""))!!
        // Blockers come in a fixed order: with the last argument false that message wins even for
        // valid text; otherwise blank text, then length over max_len with the count 21, then no
        // recipient, then a bad recipient, and a valid mobile gives null.
        assertEquals("Chưa có số gửi đang bật.", SmsQuickHelper.blocker(info, "hi", null, false))
        assertEquals("Nhập nội dung tin.", SmsQuickHelper.blocker(info, "   ", null, true))
        assertEquals("Tin dài quá 20 ký tự (21).", SmsQuickHelper.blocker(info, "x".repeat(21), null, true))
        assertEquals("Khách này chưa có số điện thoại hợp lệ.", SmsQuickHelper.blocker(info, "hi", null, true))
        assertEquals("Số nhận không hợp lệ.", SmsQuickHelper.blocker(info, "hi", "12345", true))
        assertNull(SmsQuickHelper.blocker(info, "hi", "0912345678", true))
    }

    @Test fun dialRulesAndPickLimit() {
        // Plus signs, spaces and dashes are removed and a leading 84 becomes 0, yet the short 8401
        // keeps its 84.
        assertEquals("0912345678", CallDialHelper.normDial("+84 912-345-678"))
        assertEquals("0912345678", CallDialHelper.normDial("84912345678"))
        assertEquals("8401", CallDialHelper.normDial("8401"))
        assertTrue(CallDialHelper.dialValid("101"))
        assertTrue(CallDialHelper.dialValid("+84912345678"))
        assertFalse(CallDialHelper.dialValid("*12"))
        assertFalse(CallDialHelper.dialValid("1"))
        // Fourteen sizes: empty, 11 MiB and twelve of 100 bytes; ten 100-byte items are kept and
        // four skipped, namely the empty one, the large one and the two beyond ten.
        val sizes = listOf(0L, 11L * 1024 * 1024) + List(12) { 100L }
        val (kept, skipped) = CallDialHelper.limitPick(sizes) { it }
        assertEquals(10, kept.size); assertEquals(4, skipped); assertTrue(kept.all { it == 100L })
    }

    @Test fun greetingFollowsPlaybackAndLoops() {
        val lines = listOf(Greet.Line("a", 2.0, "chao"), Greet.Line("b", 3.0, "cho"), Greet.Line("c", 5.0, "cho"))
        assertEquals(0 to false, Greet(lines, null, 0.0, 0).at(3_000))
        assertEquals(2 to false, Greet(lines, null, 3.0, 0).at(4_000))
        assertEquals(-1 to true, Greet(lines, null, 20.0, 0).at(0))
        assertEquals(1 to false, Greet(lines, 1, 14.0, 0).at(0))
    }

    @Test fun quietHoursWindow() {
        // HH:mm strings one and two hours away from now, so each window is placed around the
        // current minute.
        val now = LocalTime.now(ZoneId.of("Asia/Ho_Chi_Minh"))
        fun hm(t: LocalTime) = t.toString().take(5)
        Prefs.setBool(app, "n_quiet", true)
        Prefs.setStr(app, "n_qf", hm(now.minusHours(1))); Prefs.setStr(app, "n_qt", hm(now.plusHours(1)))
        assertTrue(NotifPrefs.quietNow(app))
        Prefs.setStr(app, "n_qf", hm(now.plusHours(1))); Prefs.setStr(app, "n_qt", hm(now.plusHours(2)))
        assertFalse(NotifPrefs.quietNow(app))
        // A window whose start equals its end is not quiet.
        Prefs.setStr(app, "n_qt", hm(now.plusHours(1)))
        assertFalse(NotifPrefs.quietNow(app))
        Prefs.setBool(app, "n_quiet", false)
    }

    @Test fun storeKeepsNewestAndMarksRead() {
        val st = Store.get(app)
        val base = Instant.parse("2026-01-01T00:00:00Z")
        // 305 conversations, each a minute newer than the last: the 300 newest are kept with c304
        // first, so c0 to c4 are gone.
        st.saveConvs("p", (0 until 305).map { conv("id" to "c$it", "unread" to 2, "last_msg_at" to base.plusSeconds(it * 60L).toString()) })
        val kept = st.convs("p")
        assertEquals(300, kept.size)
        assertEquals("c304", kept.first().id)
        assertNull(st.conv("p", "c4"))
        st.markRead("p", "c304")
        assertEquals(0, st.conv("p", "c304")!!.unread)
        assertEquals(2, st.conv("p", "c303")!!.unread)
        // Of 402 messages the 400 with the highest seq stay, in ascending order.
        st.saveMsgs("p", "c1", (0..401).map { Msg.from(JSONObject().put("id", "m$it").put("seq", it)) })
        assertEquals((2..401).toList(), st.msgs("p", "c1").map { it.seq })
    }

    @Test fun convAndMsgJsonRoundTrip() {
        val c = conv("status" to "pending", "channel" to "zalo_oa", "last_msg_at" to "2026-01-01T00:00:00Z", "unread" to 3,
            "sms_class" to "otp", "need_human" to true, "priority" to 2,
            contact = JSONObject().put("name", JSONObject.NULL).put("phone", "0912").put("email", "a@b.c"))
        // A null contact name reads as empty, and the title falls back to the phone.
        assertEquals("", c.name); assertEquals("0912", c.title)
        assertEquals(c, Conv.from(c.toJson()))
        val m = Msg.from(JSONObject("""{"id":"m1","seq":7,"kind":"note","body":"x","out_error":null,"client_msg_id":"k",
            "attachments":[{"id":"a1","mime":"image/png","size":5},"junk"]}"""))
        // The non-object attachment is dropped, the nameless one gets a default name, and a null
        // out_error reads as empty.
        assertTrue(m.isNote); assertEquals("", m.outError); assertEquals("tệp", m.atts.single().name)
        val back = Msg.from(m.copy(pending = true).toJson())
        // back must equal m, so the pending flag set on the copy does not survive toJson and
        // Msg.from.
        assertEquals(m, back)
    }
}
