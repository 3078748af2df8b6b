/*
 * Drives the native inbox and chat inside MainActivity against StubServer in a fixed-size window,
 * then checks the helpers' ordering, call-bar, chip and customer rules directly. up() resets the
 * server and the local Store, builds the activity, opens the Chat tab and waits for a seeded row,
 * so every test starts from a loaded inbox. The lookup helpers search a showing dialog before the
 * activity window, which lets tap() and text() reach dialogs without being given a root. down()
 * takes the controller through pause, stop and destroy, so one test's polling never runs into the
 * next.
 */
package vn.lordetro.chat.nat

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.lordetro.chat.MainActivity
import vn.lordetro.chat.Prefs
import vn.lordetro.chat.StubServer

/** The native inbox and chat as MainActivity's chat tab runs them against the stand-in server, then their rules. */
@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "w400dp-h1000dp")
class NativeChatTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The controller is kept rather than the activity, so down() can drive the lifecycle.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val act get() = ctl.get()

    @Before fun up() {
        StubServer.ensure(); StubServer.reset(); StubServer.login()
        Prefs.setStaff(app, true); Prefs.setStr(app, "me_email", StubServer.STAFF)
        Prefs.setStr(app, "nat_pid", "01HVSCACME0000000000000001")
        Prefs.setStr(app, "native_cfg", """{"native_screens":{"chat":true,"customer":true}}"""); NativeCfg.reset()
        // Clearing Store keeps rows cached by an earlier test from showing before the server's
        // page arrives.
        Store.get(app).clear()
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); tap("Chat")
        until { text("Phạm Thu Hoa") != null }
    }

    /** Stops this test's live loop: MainActivity hides the native pane once stopped. */
    @After fun down() { ctl.pause().stop().destroy() }

    private fun all(v: View): Sequence<View> = sequence { yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i))) }
    /**
     * The dialog comes first, so a view in it wins over a matching view behind it.
     */
    private fun roots() = listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, act.window.decorView)
    private fun find(r: View? = null, p: (View) -> Boolean) = (r?.let(::listOf) ?: roots()).flatMap { all(it) }.firstOrNull { it.isShown && p(it) }
    /**
     * With part=true, text matches a substring, which suits status lines that carry extra words;
     * contentDescription is always matched exactly.
     */
    private fun text(s: String, r: View? = null, part: Boolean = false) =
        find(r) { (it as? TextView)?.text?.toString()?.let { t -> if (part) s in t else t == s } == true || it.contentDescription == s }
    private fun tap(s: String, r: View? = null, part: Boolean = false) {
        var v = text(s, r, part) ?: throw AssertionError("no view '$s'")
        // Labels usually sit inside a clickable row, so the tap climbs to the nearest ancestor
        // that has a listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("condition not met")
            // The clock moves in 100 ms steps here, finer than in the calls tests.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20)
        }
    }
    /**
     * Null when no conversation is open, for example after wipe().
     */
    private val chat get() = find { it is ChatView } as ChatView?
    private fun open(title: String, line: String) { tap(title); until { chat?.let { text(line, it) } != null } }
    private fun state() = StubServer.stub("state")
    private fun conv(id: String) = state().getJSONObject("convs").getJSONObject(id)
    private fun msgs(id: String) = conv(id).getJSONArray("msgs").let { a -> List(a.length()) { a.getJSONObject(it) } }
    /**
     * item() picks from the latest AlertDialog's list and yes() presses its positive button; both
     * act on whichever dialog was built last.
     */
    private fun item(i: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)
    private fun yes() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Posts an incoming message on the server, which the app's live loop then picks up.
     */
    private fun write(cid: String, s: String) = StubServer.stub("message", JSONObject().put("conversation_id", cid).put("text", s))

    @Test @Config(qualifiers = "w400dp-h720dp")        // the unread rows outgrow the list
    fun inboxCountsFiltersFollowsTheLiveLoopAndOpensTheChat() {
        val inbox = find { it is InboxView } as InboxView
        val lm = (find { it is RecyclerView } as RecyclerView).layoutManager as LinearLayoutManager
        // The count starts at 3 unread messages across the seeded conversations.
        until { inbox.unreadTotal == 3 }
        write("cv2", "Cho em hỏi giá")           // cv2 is unread already: one message more
        until { inbox.unreadTotal == 4 }
        var next: Int? = null                   // the server's next page 1 counts as the live change did
        (find { it is NativePane } as NativePane).repo.list(Filter(), 1) { next = (it as Rs.Ok).v.unreadTotal }
        until { next != null }; assertEquals(4, next)
        write("cv4", "Gọi lại giúp em"); write("cv5", "Shop ơi")
        until { inbox.unreadTotal == 6 }
        // The unread view hides the read conversation and keeps the unread ones.
        tap("Chưa đọc"); until { text("Phạm Thu Hoa") == null && text("Lê Văn Nam") != null }
        write("cv1", "Còn chỗ tháng 8 không?")    // cv1 now matches the unread view: the live change brings it in
        // A phone draws a frame before the page-1 reload that follows answers: so does the test, right after the change.
        val looper = shadowOf(Looper.getMainLooper()); val end = System.currentTimeMillis() + 10_000
        while (inbox.unreadTotal != 7 && System.currentTimeMillis() < end)
            // Runs one task at a time, so the loop stops as soon as the total reaches 7, before
            // the page reload runs. When no task is due it sleeps instead, leaving time for other
            // threads to post.
            if (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(5) else looper.runOneTask()
        // This short step lets the frame draw before the reload is handled.
        looper.idleFor(Duration.ofMillis(20))
        until { text("Còn chỗ tháng 8 không?") != null && text("Phạm Thu Hoa") != null && inbox.unreadTotal == 7 }
        // The list was at its top, so it stays there and the new row shows whole.
        assertNotNull(text("Phạm Thu Hoa", lm.findViewByPosition(lm.findFirstCompletelyVisibleItemPosition())!!))
        open("Phạm Thu Hoa", "Còn chỗ tháng 8 không?")
    }

    @Test fun chatOrdersReadsRetriesSendsTextAndNoteTakesLiveMessagesAndOpensTheWeb() {
        open("Lê Văn Nam", "Còn chỗ không shop?")
        // The tree lists message bubbles in display order, so comparing indexOf values compares
        // positions on screen.
        val c = chat!!; val lines = all(c).mapNotNull { (it as? TextView)?.text?.toString() }.toList()
        assertTrue(lines.indexOf("Em muốn đặt 2 vé đi Đà Lạt") < lines.indexOf("Ngày 20 nhé"))
        // Opening the conversation marks it read on the server.
        until { conv("cv2").getInt("unread") == 0 }
        tap("Không gửi được: Zalo chưa phản hồi — chạm để gửi lại", c, true)
        // The failed second message is sent again and its failure line goes away.
        until { msgs("cv2")[1].getString("out_status") == "sent" && text("Không gửi được", c, true) == null }
        c.input.setText("Dạ còn chỗ ạ"); tap("Gửi", c)
        // Forces a measure and layout pass, so the list binds the pending row before any server
        // reply is processed.
        act.window.decorView.let { it.measure(exact(it.width), exact(it.height)); it.layout(0, 0, it.width, it.height) }
        assertNotNull(text("Đang gửi…", c, true))          // the pending bubble, before the server answers
        until { text("Đang gửi…", c, true) == null && msgs("cv2").last().getString("body") == "Dạ còn chỗ ạ" }
        // Exactly one bubble: the server's copy replaces the pending one rather than adding a
        // second.
        assertEquals(1, all(c).count { it is TextView && it.text.toString() == "Dạ còn chỗ ạ" })
        // The note toggle makes the next send a message of kind note.
        tap("Ghi chú nội bộ", c); c.input.setText("Khách hỏi ngày 20"); tap("Gửi", c)
        until { msgs("cv2").last().let { it.getString("kind") == "note" && it.getString("body") == "Khách hỏi ngày 20" } }
        write("cv2", "Cảm ơn shop")
        until { text("Cảm ơn shop", c) != null }
        tap("Mở hội thoại bản web", c)
        // The web view opens at the conversation's #/chat/ route.
        assertTrue(shadowOf(act.chat.web).lastLoadedUrl.contains("#/chat/cv2"))
    }

    private fun exact(n: Int) = View.MeasureSpec.makeMeasureSpec(n, View.MeasureSpec.EXACTLY)

    @Test fun filesArePickedPreviewedSentShownAndDownloaded() {
        open("Phạm Thu Hoa", "Khách quen, ưu tiên giữ chỗ")
        // A real 40x30 PNG, so the image bubble has something to decode into a drawable.
        val png = File(app.cacheDir, "anh.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val txt = File(app.cacheDir, "bao-gia.txt").apply { writeText("Giá tour 4.990.000đ") }
        // Only two attachments reach cv1 below, so this empty file is the one that is not sent.
        val empty = File(app.cacheDir, "rong.txt").apply { writeText("") }
        tap("+ Tệp"); item(0)
        // One clip carries all three files: the PNG as the first item, then the text file and the
        // empty file.
        val clip = ClipData.newRawUri("", Uri.fromFile(png)).apply { for (f in listOf(txt, empty)) addItem(ClipData.Item(Uri.fromFile(f))) }
        // Answers the picker intent the app started, with RESULT_OK.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        until { text(CallDialHelper.pickSummary(2, 1)) != null }
        tap("Gửi 2")
        until { (find { it.contentDescription == "Ảnh anh.png" } as ImageView?)?.drawable != null && text("📎 bao-gia.txt", chat, true) != null }
        assertEquals(setOf("anh.png", "bao-gia.txt"), msgs("cv1").takeLast(2).map { it.getJSONArray("attachments").getJSONObject(0).getString("name") }.toSet())
        tap("📎 bao-gia.txt · 1 KB", chat)
        // Tapping a file chip starts a download and reports it in a toast.
        assertEquals("Đang tải bao-gia.txt — xem trong Tải xuống.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun shortcutsFilterFillTheComposerAndAreAuthored() {
        open("Phạm Thu Hoa", "Khách quen, ưu tiên giữ chỗ")
        val c = chat!!; c.input.setText("Dạ")
        tap("Mẫu /"); until { text("/chao · Lời chào") != null }
        (find { it is EditText && it.hint == "Tìm theo mã hoặc tiêu đề" } as EditText).setText("gia")
        // Typing "gia" into the filter hides the shortcut that does not match by code or title.
        assertNull(text("/chao · Lời chào"))
        tap("/gia-tour · Báo giá tour")
        // The template is added after the existing text, separated by a space, with the customer's
        // name filled in.
        until { c.input.text.toString() == "Dạ Dạ Phạm Thu Hoa, giá tour đã gồm vé máy bay và khách sạn ạ." }
        // The neutral button leads to the list of the user's own shortcuts.
        tap("Mẫu /"); ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        until { text("+ Thêm mẫu của tôi") != null }; tap("+ Thêm mẫu của tôi"); shadowOf(Looper.getMainLooper()).idle()
        // roots()[0] is the form dialog. Its first field gets the code and its third the body,
        // while the second is left empty.
        val ins = all(roots()[0]).filterIsInstance<EditText>().toList()
        ins[0].setText("hen"); ins[2].setText("Hẹn {ten_khach} chiều nay"); yes()
        until { state().getJSONObject("shortcuts").toString().contains("Hẹn {ten_khach} chiều nay") }
        // Builds ShortcutAdmin directly and shows it twice with an empty list, to check that a
        // repeated show works.
        ShortcutAdmin(act, (find { it is NativePane } as NativePane).repo, {}) {}.run { show(emptyList()); show(emptyList()) }
    }

    @Test fun statusAndSpamArePatchedAndSmsFilterButtonsUndo() {
        open("Phạm Thu Hoa", "Khách quen, ưu tiên giữ chỗ")
        // Item 0 closes the conversation and the header status follows.
        tap("Thao tác hội thoại"); item(0)                  // close
        until { conv("cv1").getString("status") == "closed" && text("Web · Đã đóng · Nguyễn Lan") != null }
        // Item 1 marks it as spam, but only after the confirmation is accepted.
        tap("Thao tác hội thoại"); item(1); yes()            // spam, after asking
        until { conv("cv1").getString("status") == "spam" }
        (find { it is NativePane } as NativePane).openConversation("sms1")
        until { text("SMS · Khách") != null }
        tap("Chặn"); yes()
        // Blocking is stored on the server, and the header then offers the not-spam action.
        until { conv("sms1").getJSONObject("sms").getBoolean("blocked") && text("Không phải spam") != null }
        // The undo line clears blocked and brings the block button back.
        tap("Đã chặn người gửi  ·  HOÀN TÁC")
        until { !conv("sms1").getJSONObject("sms").getBoolean("blocked") && text("Chặn") != null }
    }

    @Test fun callBarDialsComposesSmsAndMarksTheCallbackDone() {
        (find { it is NativePane } as NativePane).openConversation("cv4")
        until { text("Đã gọi lại") != null }
        // Dialing starts a tel: intent with the conversation's number.
        tap("Gọi bằng máy"); assertEquals("tel:0987654321", shadowOf(act).nextStartedActivity.dataString)
        tap("Đã gọi lại")
        // The callback is marked done on the server and its chip disappears.
        until { state().getJSONObject("callbacks").getJSONObject("cb1").getBoolean("done") && text("Đã gọi lại") == null }
        assertNotNull(text("Mở Zalo"))
        tap("Gửi SMS"); assertTrue(ShadowDialog.getLatestDialog().isShowing)       // SmsCompose (native SMS is on)
    }

    @Test fun theTitleOpensTheCustomer() {
        open("Phạm Thu Hoa", "Khách quen, ưu tiên giữ chỗ")
        tap("Xem hồ sơ khách")
        until { text("Kế toán") != null && text("Tour Đà Nẵng 3N2Đ") != null }
        (find { it is NativePane } as NativePane).wipe()                                   // logged out
        assertNull(chat)
    }

    @Test fun orderPendingCallBarChipsAndCustomerRows() {
        // m() builds a Msg from seq, client id and pending flag. Giving it meta makes it a system
        // message.
        fun m(seq: Int, cmid: String = "", pending: Boolean = false, body: String = "", meta: String? = null) = Msg("m$seq", seq,
            if (meta != null) "system" else "staff", "text", "", body, "2026-06-13T03:00:00Z", "", "", "", emptyList(), cmid, pending, meta = meta?.let(::JSONObject))
        val p = m(0, "c1", true); val sent = m(5, "c1")
        // Expected order: positive seq ascending (2, then 5), then the seq-0 messages with the
        // sent one ahead of the pending one.
        assertEquals(listOf(m(2), sent, m(0), p), listOf(p, sent, m(0), m(2)).sortedWith(compareBy(SeqOrder, PendingOrder)))
        // Only a pending message that shares sent's client id c1 counts as its duplicate.
        assertTrue(listOf(p, sent, m(0, "", true)).map(SameCmidPending(sent)) == listOf(true, false, false))
        val call = """{"type":"call","status":"missed","ev":"end"}"""
        val calls = List(3) { m(it + 1, body = "Cuộc gọi nhỡ", meta = call) } + m(4, body = "Khác")
        // Consecutive identical call events collapse into one line with ×3, and other messages are
        // kept as they are.
        assertEquals(listOf("Cuộc gọi nhỡ ×3", "Khác"), ChatBarHelper.groupCallEvents(calls).map { it.body })
        val task = CallTask("t", "c", "0987")
        // An open call task alone is enough to show the bar.
        assertTrue(ChatBarHelper.callBarNeeded(emptyList(), listOf(task), null, ""))
        assertFalse(ChatBarHelper.callBarNeeded(calls, emptyList(), null, ""))                       // nothing to call
        assertTrue(ChatBarHelper.callBarNeeded(calls, emptyList(), null, "0987"))                    // missed, not answered
        assertFalse(ChatBarHelper.callBarNeeded(listOf(m(1, meta = call.replace("missed", "answered"))), emptyList(), null, "0987"))
        // Answered calls and gwcall events do not ask for a call back.
        assertFalse(ChatBarHelper.callBarNeeded(listOf(m(1, meta = """{"type":"call","ev":"gwcall"}""")), emptyList(), null, "0987"))
        assertTrue(ChatHelper.chips("0987", task, null, false).isEmpty())
        val chips = ChatHelper.chips("0912345678", task, InviteState(true, true), true, true)
        // Chips come in a fixed order, with the invite state first when an invite is pending.
        assertEquals(listOf("invite_wait", "dial", "msg", "sms", "zalo", "done"), chips.map { it.key })
        assertEquals("Gửi SMS" to false, chips[3].label to chips[1].primary)               // dial is not first choice while online
        val k = CustomerHelper.parseCustomer(JSONObject("""{"phone":"0912345678","display_code":"KH1","channels":["web","zalo_user"],"chats_count":0}"""))!!
        assertEquals("Khách KH1", CustomerHelper.displayName(k))
        // The phone number is grouped 4-3-3 and channel codes become readable names, in the given
        // order.
        assertEquals(listOf("Số điện thoại" to "0912 345 678", "Mã khách" to "KH1", "Kênh" to "Web, Zalo cá nhân"), CustomerHelper.infoRows(k))
        assertEquals(listOf("Lượt xem trang" to "3"), CustomerHelper.deviceRows(CustomerHelper.parseVisitor(JSONObject("""{"page_views_total":3}"""))!!))
    }
}
