/*
 * Runs the update flows under Robolectric against the stub server's release data: the update
 * screen asking for install permission, the worker prefetching only on unmetered networks and
 * installing only when Presence.started is zero, the main screen's banner, and refusals of a
 * foreign link, a wrong checksum and an old version. Each test resets the server and the Presence
 * counters and allows notifications. The helpers toggle install permission, count installer
 * sessions, read what the update notification opens and fake Wi-Fi or cellular.
 */
package vn.lordetro.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.os.Looper
import android.net.NetworkCapabilities as NC
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The update jobs against the stand-in update server (latest.json: 0.9.12-native, 912; installed 911). */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun up() {
        // The Presence counters are global, so they are zeroed for each test.
        StubServer.ensure(); StubServer.reset(); Presence.started = 0; Presence.ringing = 0
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun allowInstall(on: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(on)
    /**
     * Each install opens one PackageInstaller session, so the count shows that installing began.
     */
    private fun sessions() = app.packageManager.packageInstaller.allSessions.size
    /** What tapping the update notification opens. */
    private fun tap() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification("update", 3)?.let { shadowOf(it.contentIntent).savedIntent }
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(a: Activity) = views(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }
    /**
     * Exact text match; throws when no view has the label.
     */
    private fun click(a: Activity, label: String) = views(a.window.decorView).first { (it as? TextView)?.text == label }.performClick()
    /**
     * Replaces the active network's capabilities: internet and validated always, not-metered only
     * for Wi-Fi, so cellular counts as metered.
     */
    private fun network(wifi: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (wifi) NC.TRANSPORT_WIFI else NC.TRANSPORT_CELLULAR)
        listOf(NC.NET_CAPABILITY_INTERNET, NC.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        if (wifi) shadowOf(caps).addCapability(NC.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Job 1, and job 4's confirmation: the Update screen end to end. */
    @Test fun updateScreenAsksPermissionThenDownloadsAndInstalls() {
        // Without the permission, confirming the download first opens the unknown-sources
        // settings.
        allowInstall(false)
        val ctl = Robolectric.buildActivity(UpdateActivity::class.java).setup()
        val a = ctl.get()
        StubServer.await { "Bản mới nhất: 0.9.12-native (912)" in texts(a) }
        click(a, "Tải và cài")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Granting it and resuming the screen continues to the download and one installer session.
        allowInstall(true); ctl.pause().resume()
        StubServer.await { sessions() == 1 }
        // The bar ends full and the saved file exists.
        assertEquals(100, a.bar.progress)
        assertTrue(Updater.ready(app)!!.second.isFile)
        // What the installer reports back.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Status intents as the installer sends them, each with a message and a confirmation
        // intent.
        fun result(s: Int) = Intent().putExtra(PackageInstaller.EXTRA_STATUS, s)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space").putExtra(Intent.EXTRA_INTENT, confirm)
        // A failure stores its message in upd_err.
        InstallReceiver().onReceive(app, result(PackageInstaller.STATUS_FAILURE))
        assertEquals("no space", Prefs.str(app, "upd_err"))
        // With the screen open, pending user action starts the confirmation at once.
        InstallReceiver().onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // Job 4: with no screen open the confirmation waits in the "ready" notification.
        ctl.pause().stop().destroy()
        // Once the screen is destroyed, the same status goes into the notification instead.
        InstallReceiver().onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(confirm.action, tap()!!.action)
    }

    /** Job 2 (and job 4's Update-screen tap), with the metered-network case first. */
    @Test fun workerPrefetchesOnWifiOnlyThenNotifiesOrInstallsWhenIdle() {
        val cfg = (app as HvscApp).workManagerConfiguration
        // Installs a WorkManager built from the app's configuration as the global instance, so
        // enqueued work runs during the test; the finally clears it for later tests.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, cfg, WorkManagerTaskExecutor(cfg.taskExecutor), true))
        try {
            val wm = WorkManager.getInstance(app)
            // On cellular the worker still succeeds, but nothing is stored as ready.
            network(wifi = false); allowInstall(false)
            val once = OneTimeWorkRequest.from(UpdateWorker::class.java).also { wm.enqueue(it) }
            StubServer.await(15_000) { wm.getWorkInfoById(once.id).get()?.state == WorkInfo.State.SUCCEEDED }
            assertNull(Prefs.str(app, "upd_ready"))
            network(wifi = true)
            Updater.schedule(app)
            // schedule enqueues exactly one unique check job and one idle job.
            assertEquals(listOf(1, 1), listOf(Updater.WORK_CHECK, Updater.WORK_IDLE).map { wm.getWorkInfosForUniqueWork(it).get().size })
            // On Wi-Fi the prefetch ends in the notification, which opens UpdateActivity.
            StubServer.await(15_000) { tap() != null }
            assertEquals(UpdateActivity::class.java.name, tap()!!.component!!.className)
            assertNotNull(Updater.ready(app))
            // With Presence.started at 1 installIfIdle refuses; at 0 it installs and opens a
            // session.
            allowInstall(true); Presence.started = 1
            assertFalse(Updater.installIfIdle(app))
            Presence.started = 0
            assertTrue(Updater.installIfIdle(app))
            assertEquals(1, sessions())
        } finally { WorkManagerImpl.setDelegate(null) }
    }

    /** Job 3: CheckUpdateTask's banner, progress through UpdateProgressCallback, then the installer. */
    @Test fun mainScreenBannerDownloadsTheNewerVersion() {
        allowInstall(true)
        // The last install failed: the next start tells so once.
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"))
        // A failure received before any screen opens shows in the banner of the next main screen.
        Robolectric.buildActivity(MainActivity::class.java).setup().apply {
            assertTrue(get().updBar.isShown && "conflict" in get().updBar.text)
        }.pause().stop().destroy()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The second start no longer shows the failure, so it is shown only once.
        assertFalse("conflict" in a.updBar.text)
        StubServer.await { a.updBar.visibility == View.VISIBLE && "0.9.12-native" in a.updBar.text }
        val seen = mutableListOf<String>()
        // Records every banner text, so the 100% line can be checked after it is replaced.
        a.updBar.doAfterTextChanged { seen += "$it" }
        a.updBar.performClick()
        StubServer.await(15_000) { sessions() == 1 }
        shadowOf(Looper.getMainLooper()).idle()            // the banner text was posted before the install began
        assertTrue("Đang tải bản 0.9.12-native: 100%" in seen)
        assertEquals("Đã tải bản 0.9.12-native, đang mở trình cài đặt…", a.updBar.text.toString())
    }

    @Test fun refusesForeignLinkWrongSha256AndNoNewerVersion() {
        val info = Updater.check(app)!!
        // A link other than the release's is refused with the invalid-link message.
        assertEquals("Link tải không hợp lệ.", Updater.download(app, info.copy(url = "https://app-updates.example/dl/x.apk")) {})
        // After the server advertises a wrong sha256, the download fails and leaves no file.
        StubServer.stub("release", JSONObject().put("sha256", "ab".repeat(32)))
        val bad = Updater.check(app)!!
        assertEquals("Tệp tải về bị hỏng (sai mã sha256).", Updater.download(app, bad) {})
        assertFalse(Updater.file(app, bad).exists())
        // Lowering versionCode to 911 makes check return null, as there is no newer version.
        StubServer.stub("release", JSONObject().put("versionCode", 911))
        assertNull(Updater.check(app))
    }
}
