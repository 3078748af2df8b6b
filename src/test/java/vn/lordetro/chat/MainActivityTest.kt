/*
 * Exercises MainActivity as the launcher starts it: footer tabs built from the workspace menu,
 * link routing between panes and other apps, the session cookie switching staff and guest, the
 * native chat pane and its fallback, view, send and reload intents, the file chooser and web
 * permissions, start-up prompts and biometric device login. Each test clears shared singletons in
 * up, seeds Prefs through start, then drives the activity with helpers that find views by label,
 * tap them and drain the main looper. StubServer answers every network step, and StubServer.await
 * polls for results that arrive later.
 */
package vn.lordetro.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.lordetro.chat.nat.NativeCfg
import vn.lordetro.chat.nat.NativePane

/** MainActivity as Android starts it, against the stand-in server where a job needs it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Read on each use, so it is always the application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * start stores this as the "ws" pref, which picks the menu-<ws>.json that the first test
     * relies on.
     */
    private val acme = "01HVSCACME0000000000000001"
    /**
     * Assigned only in start; reading a before start fails with an uninitialized lateinit error.
     */
    private lateinit var c: ActivityController<MainActivity>
    private val a get() = c.get()

    /**
     * Menu, Flags and NativeCfg hold state for the whole process, so they are reset along with
     * StubServer before every test.
     */
    @Before fun up() { Menu.reset(); Flags.reset(); NativeCfg.reset(); StubServer.ensure(); StubServer.reset() }

    /**
     * Prefs are written before setup so they are already in place when setup runs create, start
     * and resume. snoozeSetup with 3 600 000 ms, one hour, is the default, and the start-up test
     * passes snooze = false to see the setup prompt.
     */
    private fun start(staff: Boolean = false, snooze: Boolean = true) {
        Prefs.setStaff(app, staff); Prefs.setStr(app, "ws", acme)
        if (snooze) Prefs.snoozeSetup(app, 3_600_000)
        c = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
    }
    /**
     * Runs everything queued on the paused main looper; work posted by clicks, loads and intents
     * takes effect only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Matches by content description or TextView text. isShown is false when any ancestor is
     * hidden, so labels in a hidden footer or pane do not count.
     */
    private fun shown(t: String) = all(a.window.decorView).firstOrNull { it.isShown && (it.contentDescription == t || (it as? TextView)?.text == t) }
    /**
     * The label may be a child of the clickable view, so it climbs parents until one has a click
     * listener, then idles so the click's effects have run.
     */
    private fun tap(t: String) { var v = shown(t)!!; while (!v.hasOnClickListeners()) v = v.parent as View; v.performClick(); idle() }
    /**
     * Returns null when no pane with this key exists, which the tests use to assert that a pane
     * was never opened or was closed.
     */
    private fun pane(k: String) = all(a.window.decorView).filterIsInstance<WebPane>().firstOrNull { it.key == k }
    private fun native() = all(a.window.decorView).filterIsInstance<NativePane>().firstOrNull()
    /**
     * The last URL handed to the pane's WebView, as the shadow records it; no page is actually
     * fetched.
     */
    private fun url(p: WebPane?) = p?.let { shadowOf(it.web).lastLoadedUrl }
    /**
     * Presses the positive button of the newest AlertDialog, such as the warning shown before Zalo
     * Web opens.
     */
    private fun ok() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Runs the shadow's successful page-load client callbacks, then loads the URL and idles so
     * whatever those steps post has run.
     */
    private fun load(u: String) { shadowOf(a.chat.web).performSuccessfulPageLoadClientCallbacks(); a.chat.load(u); idle() }
    /**
     * The "Tổng đài" entry appears only after the menu fetched from StubServer is applied, so
     * waiting for it means the staff menu is in place.
     */
    private fun staffMenu() { start(staff = true); StubServer.await { shown("Tổng đài") != null } }

    @Test fun footerFollowsFetchedMenuAndMoreOpensItsItems() {
        staffMenu()                                    // menu-<ws>.json: staff calls + pbx tabs
        assertTrue(shown("Cuộc gọi") != null)
        tap("Thêm")
        assertTrue(shown("Acme") != null && shown("Cài đặt") != null && shown("Cập nhật ứng dụng") != null)
        // The item opens a confirm dialog first; the zalo pane is created only after ok.
        tap("Zalo Web")
        assertNull(pane("zalo"))                       // warn is confirmed first
        ok(); idle()
        val z = pane("zalo")!!
        assertEquals("https://chat.zalo.example/", url(z))
        // The pane reports desktopUa, and the WebView's own settings confirm that a Linux desktop
        // user agent was set.
        assertTrue(z.desktopUa && z.web.settings.userAgentString.contains("X11; Linux"))
        assertTrue(z.profileError != null)             // separate_profile asked for its own WebView profile
    }

    @Test fun routeDecidesWhereALinkOpens() {
        staffMenu()
        val p = a.chat
        // route returns false when the current pane keeps the link (app URLs on ORIGIN and the
        // tour host). It returns true when the link went elsewhere: the pbx host into the pbx
        // pane, other web links and tel: to another activity.
        assertFalse(a.route(p, Uri.parse("$ORIGIN/app/#/inbox"), true))
        assertFalse(a.route(p, Uri.parse("https://tour.acme.example/x"), true))
        assertTrue(a.route(p, Uri.parse("https://pbx.example/ext"), true))
        assertEquals("https://pbx.example/ext", url(pane("pbx")))
        assertTrue(pane("pbx")!!.isShown)
        assertTrue(a.route(p, Uri.parse("https://news.example/a"), true))
        assertEquals("https://news.example/a", shadowOf(a).nextStartedActivity.dataString)
        assertTrue(a.route(p, Uri.parse("tel:0912345678"), true))
        assertEquals("tel:0912345678", shadowOf(a).nextStartedActivity.dataString)
        // openViewer stacks a viewer pane on top, and back closes that pane instead of leaving the
        // activity.
        a.openViewer("https://acme.example/")
        assertTrue(pane("viewer")!!.isShown)
        a.onBackPressed(); assertNull(pane("viewer"))
    }

    @Test fun sessionCookieMakesStaffAndItsLossAGuest() {
        start()
        // A guest has no "Cuộc gọi" tab; the chat tab is opened so that the chat pane is the one
        // that loads.
        assertNull(shown("Cuộc gọi")); tap("Chat")
        // With the StubServer session cookie set, loading APP_URL marks the user staff and sets
        // bio_asked, which adds the staff tab and makes visibleChat "staff".
        StubServer.login(); load(APP_URL)
        assertTrue(Prefs.staff(app) && Prefs.bool(app, "bio_asked"))
        assertTrue(shown("Cuộc gọi") != null)
        assertEquals("staff", MainActivity.visibleChat)
        // After every cookie is removed, the next page load turns the user back into a guest, and
        // the staff tab and the "staff" state go away.
        CookieManager.getInstance().removeAllCookies(null)
        load("$ORIGIN/app-home/chat.html")
        assertFalse(Prefs.staff(app)); assertNull(shown("Cuộc gọi"))
        assertEquals("guest", MainActivity.visibleChat)
    }

    @Test fun chatTabShowsNativeWhenAllowedElseWebAndFallsBack() {
        StubServer.login()
        start(staff = true)                            // native.json allows lan@ once ensureMe knows the email
        // The native pane appears asynchronously, so the test waits for it before checking that
        // the web chat is hidden.
        StubServer.await { native()?.isShown == true }
        assertFalse(a.chat.isShown)
        // With safe mode on, reevalNative removes the native pane and shows the web chat; with it
        // off again, native returns.
        CrashLog.setSafeMode(app, true); a.reevalNative()
        assertNull(native()); assertTrue(a.chat.isShown)
        CrashLog.setSafeMode(app, false); a.reevalNative()
        assertTrue(native()!!.isShown)
        NativeCfg.noteFail(app); a.onFallback("inbox"); idle()      // as NativePane's guard reports it
        assertNull(native()); assertTrue(a.chat.isShown)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("bản web"))
        a.reevalNative(); assertNull(native())         // stays on the web after a failure
    }

    @Test fun viewLinkOpensInChatAndLogoutReloadsEveryPane() {
        start()
        // A view intent for the northwind chat URL lands in the chat pane as ORIGIN with the same
        // path, query and fragment.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.northwind.example/app/?n=1#/chat/cv1?p=$acme")))
        assertEquals("$ORIGIN/app/?n=1#/chat/cv1?p=$acme", url(a.chat))
        assertTrue(a.chat.isShown)
        // home is started first, so the reload_all and logged_out intent can be seen reloading the
        // chat and home WebViews exactly once each.
        val home = pane("home")!!.also { it.start() }
        c.newIntent(Intent().putExtra("reload_all", true).putExtra("logged_out", true))
        assertEquals(1, shadowOf(a.chat.web).reloadInvocations)
        assertEquals(1, shadowOf(home.web).reloadInvocations)
    }

    @Test fun fileChooserDeliversCameraShotAndWebCallsAskAndroidFirst() {
        start()
        // With CAMERA granted, the chooser is started for result with request code 11, and camUri
        // is a content URI from the "<package>.files" provider.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        var got: Array<Uri>? = null
        shadowOf(a.chat.web).webChromeClient!!.onShowFileChooser(a.chat.web, { got = it }, Params)
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(11, req.requestCode)
        val cam = a.camUri!!
        assertEquals("${app.packageName}.files", cam.authority)
        // RESULT_OK with no data intent is taken as the camera shot, so the callback receives
        // camUri alone.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(cam), got)

        // A web permission request from a foreign origin is denied at once. One from ORIGIN first
        // asks Android for RECORD_AUDIO, and audio capture is granted to the page only after the
        // result for request code 16 arrives.
        val foreign = Req("https://news.example/"); a.handlePerm(a.chat, foreign)
        assertTrue(foreign.denied)
        val own = Req(ORIGIN); a.handlePerm(a.chat, own)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        a.onRequestPermissionsResult(16, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), own.granted)
    }

    @Test fun sharedFileIsSentToTheOpenConversation() {
        StubServer.login(); start(staff = true)
        a.chat.load("$APP_URL#/chat/cv1?p=$acme")
        val f = File(app.cacheDir, "note.txt").apply { writeText("xin chào") }
        // ACTION_SEND with a file URI uploads the file into the conversation open in chat (cv1
        // from the hash), and a toast reports one file sent.
        c.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)))
        StubServer.await { ShadowToast.getTextOfLatestToast() == "Đã gửi 1 tệp." }
    }

    @Test fun pbxCodeLinkIsTradedForItsCookieAndOpensThePbxTab() {
        staffMenu()
        // Routing the TD_HOST login link puts a cc code in the chat URL. StubServer's pbx-code
        // stub turns that code into a link, and routing the link stores the td_sess cookie for
        // pbx.example and opens the pbx pane.
        assertTrue(a.route(a.chat, Uri.parse("https://$TD_HOST/login"), true))
        val cc = Uri.parse(url(a.chat)!!).getQueryParameter("cc")!!
        val link = StubServer.stub("pbx-code", JSONObject().put("cc", cc)).getJSONObject("data").getString("link")
        assertTrue(a.route(a.chat, Uri.parse(link), true))
        StubServer.await { url(pane("pbx")) == "https://pbx.example/" }
        assertTrue(CookieManager.getInstance().getCookie("https://pbx.example").contains("td_sess="))
    }

    @Test fun startUpOffersUpdatePromptsSetupAndBackGoesHome() {
        // ZOOM is stored before start, so the chat WebView is created with a text zoom of 130.
        Prefs.setInt(app, SetupActivity.ZOOM, 130)
        val before = Presence.started
        // Without the snooze, start-up starts Presence once and asks for POST_NOTIFICATIONS.
        start(staff = true, snooze = false)
        assertEquals(before + 1, Presence.started)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        assertEquals(130, a.chat.web.settings.textZoom)
        // The update bar fills in only after the version check with StubServer, which here offers
        // 0.9.12.
        StubServer.await { a.updBar.isShown && a.updBar.text.contains("0.9.12") }
        // onUnread stores the count in Badge and shows it on screen as text.
        a.onUnread(4); assertEquals(4, Badge.get(app)); assertTrue(shown("4") != null)
        // Scrolling down hides the footer, so its "Chat" label is no longer shown; scrolling up
        // brings it back.
        a.onScrollDir(a.chat, true); assertNull(shown("Chat"))
        a.onScrollDir(a.chat, false); assertTrue(shown("Chat") != null)
        // The first back returns to the home pane; back on home finishes the activity.
        a.onBackPressed(); assertTrue(pane("home")!!.isShown)
        a.onBackPressed(); assertTrue(a.isFinishing)
    }

    @Test fun withoutSessionSavedAccountUnlocksAndItsTokenBecomesTheSession() {
        // The bio_accounts pref is a JSON array of saved accounts; tok is the device token that
        // becomes the session after the unlock.
        Prefs.setStr(app, "bio_accounts", """[{"id":"u1","did":"d1","tok":"seed-device-token-0000000000000000000000000","at":1}]""")
        start(); tap("Chat"); load(APP_URL)           // no session + saved account → Bio.unlock
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        StubServer.await { Prefs.staff(app) }          // cookie set, chat reloaded, page saw the session
        assertEquals(APP_URL, url(a.chat))
        // A token the server rejects leaves the user without a session and ends in a failure
        // toast.
        a.deviceLogin("wrong")
        StubServer.await { ShadowToast.getTextOfLatestToast()?.startsWith("Đăng nhập nhanh không thành công") == true }
    }

    /**
     * Fixed chooser parameters: a single image in MODE_OPEN, capture off, no title or filename
     * hint, and an ACTION_GET_CONTENT intent for images.
     */
    private object Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /**
     * A PermissionRequest whose origin is chosen per test and which always asks for audio capture;
     * grant and deny only record the activity's decision for the assertions.
     */
    private class Req(val o: String) : PermissionRequest() {
        var granted: Array<String>? = null; var denied = false
        override fun getOrigin(): Uri = Uri.parse(o)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(r: Array<String>) { granted = r }
        override fun deny() { denied = true }
    }
}
