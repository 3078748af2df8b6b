/*
 * Drives SetupActivity under Robolectric against the stub server: notification prefs, native and
 * keep-alive switches, text size, permissions, quick login and devices through Bio, push retry,
 * logout and session failures. Each test starts from the server's seed, signed in and marked as
 * staff. The helpers walk the window's view tree for a TextView whose text starts with a label,
 * and tap and see wait through StubServer.await, because the screen fills in only after server
 * replies arrive.
 */
package vn.lordetro.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.lordetro.chat.nat.NativeCfg

/** Settings against the stand-in server, through SetupActivity and Bio. */
@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Website id that the prefs test expects first in props_off once that website's switch is
     * turned off.
     */
    private val acme = "01HVSCACME0000000000000001"

    @Before fun up() { StubServer.ensure(); StubServer.reset(); StubServer.login(); Prefs.setStaff(app, true) }

    private fun open() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun find(a: Activity, t: String) = views(a.window.decorView).firstOrNull { it is TextView && it.text.startsWith(t) }
    private fun tap(a: Activity, t: String) { StubServer.await { find(a, t) != null }; find(a, t)!!.performClick() }
    private fun see(a: Activity, t: String) = StubServer.await { find(a, t) != null }
    private fun ok() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    private fun state() = StubServer.stub("state")

    @Test fun notificationPrefsAreKeptAndSent() {
        // The prefs are stored on the server under the push token, so the test waits for
        // registration before opening the screen.
        Registrar.sync(app); StubServer.await { Prefs.syncedKey(app) != null }
        val a = open()
        tap(a, "Tin nhắn mới của khách"); tap(a, "Giờ im lặng"); tap(a, "Từ 22:00")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(23, 5); getButton(-1).performClick() }
        tap(a, "Acme")
        see(a, "Đã lưu lên máy chủ.")
        // Saving runs in the background, so the test polls the server state under this device's
        // token.
        StubServer.await { state().getJSONObject("push").getJSONObject(Prefs.token(app)!!).optJSONObject("prefs")
            ?.optJSONArray("props_off")?.optString(0) == acme }
        val p = state().getJSONObject("push").getJSONObject(Prefs.token(app)!!).getJSONObject("prefs")
        assertFalse(p.getBoolean("msg")); assertEquals("23:05", p.getJSONObject("quiet").getString("from"))
    }

    @Test fun nativeKeepAliveAndTextSize() {
        Prefs.setStr(app, "native_cfg", """{"native_screens":{"chat":true}}"""); NativeCfg.reset()
        val a = open()
        tap(a, "Màn Chat native"); see(a, "Bạn đang tắt")
        // The keep-alive switch both enables the service and starts it.
        tap(a, "Giữ kết nối"); assertTrue(KeepAliveService.enabled(app))
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        tap(a, "130%"); assertEquals(130, Prefs.int(app, SetupActivity.ZOOM, 100))
    }

    @Test fun permissionsAndUpdateOpenElsewhere() {
        val a = open()
        tap(a, "Mở cài đặt thông báo")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        tap(a, "Cập nhật ứng dụng")
        assertEquals(UpdateActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // With POST_NOTIFICATIONS granted, a newly opened screen shows the allowed status.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNotNull(find(open(), "Thông báo: đã cho phép"))
    }

    @Test fun quickLoginOfferUnlockAndRemove() {
        val a = open()
        // Quick login asks for confirmation first; then this device is listed and exactly one
        // account is stored.
        tap(a, "Bật đăng nhập nhanh"); ok()
        see(a, Registrar.deviceName() + " (máy này)")
        val acc = Bio.accounts(app).single()
        var tok: String? = null
        // The token arrives only after the biometric prompt succeeds, and it must be the stored
        // account's token.
        Bio.unlock(a) { tok = it }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); StubServer.await { tok != null }
        assertEquals(acc.getString("tok"), tok)
        // Removing the active account clears it locally and on the server.
        see(a, StubServer.STAFF + " (đang dùng)"); tap(a, "Xoá"); assertTrue(Bio.accounts(app).isEmpty())
        StubServer.await { !state().getJSONObject("devices").has(acc.getString("did")) }
    }

    @Test fun devicesRevokeOneThenAllOfMigratedData() {
        val a = open()
        tap(a, "Thu hồi"); see(a, "Chưa có thiết bị nào.")
        assertFalse(state().getJSONObject("devices").has("d1"))
        StubServer.reset(); StubServer.login()
        // Old single-account keys, which migrate turns into an account bound to device d1.
        Prefs.setStr(app, "bio_token", "seed-device-token-0000000000000000000000000")
        Prefs.setStr(app, "bio_user", "u1"); Prefs.setStr(app, "bio_device", "d1")
        Bio.migrate(app); assertEquals("d1", Bio.deviceId(app))
        // loadDevices refetches, so the migrated device is marked as this one.
        a.loadDevices(); see(a, "Samsung SM-A525 (máy này)")
        tap(a, "Thu hồi tất cả"); ok()
        see(a, "Chưa có thiết bị nào."); assertTrue(Bio.accounts(app).isEmpty())
    }

    @Test fun pushErrorRetryAndLogout() {
        // A stored push error offers retry, which clears fcm_err; logout then finishes the screen
        // and drops the staff flag.
        Prefs.setStr(app, "fcm_err", "Hỏng")
        val a = open()
        tap(a, "Thử lại"); StubServer.await { Prefs.str(app, "fcm_err") == null }
        tap(a, "Đăng xuất"); ok()
        StubServer.await { a.isFinishing }; assertFalse(Prefs.staff(app))
    }

    @Test fun noSessionShowsFailures() {
        // Without the session cookie the screen reports that no one is signed in.
        CookieManager.getInstance().removeAllCookies(null)
        val a = open()
        see(a, "Chưa đăng nhập.")
        // An unknown push token makes the server refuse the prefs, so the screen says they were
        // kept only on the device.
        Prefs.setToken(app, "stub:unknown")
        tap(a, "Nhắc việc"); see(a, "Đã lưu trên máy nhưng chưa gửi")
        // Quick login then fails and says so in a toast.
        tap(a, "Bật đăng nhập nhanh"); ok()
        StubServer.await { ShadowToast.getTextOfLatestToast() == "Chưa bật được đăng nhập nhanh." }
    }

    @Test fun endedSessionHasNoCsrfAndRefusalsShow() {
        Prefs.setStr(app, "bio_token", "t"); Prefs.setStr(app, "bio_user", "u1"); Prefs.setStr(app, "bio_device", "d1")
        Bio.migrate(app)
        val a = open(); see(a, "Samsung SM-A525")
        StubServer.reset()  // the session ends on the server: `me` answers 401, so no CSRF token
        // Revoke-all still clears the local accounts although the server answers 401, and the
        // device list shows that status.
        tap(a, "Thu hồi tất cả"); ok()
        StubServer.await { Bio.accounts(app).isEmpty() }; see(a, "Không tải được danh sách thiết bị (401)")
        StubServer.login(); Prefs.setToken(app, "stub:unknown")  // server refuses prefs of an unknown token (404)
        tap(a, "Nhắc việc"); see(a, "Đã lưu trên máy nhưng chưa gửi")
    }
}
