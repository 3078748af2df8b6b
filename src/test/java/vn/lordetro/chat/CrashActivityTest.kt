/*
 * Drives CrashActivity started with a "txt" extra: the text must be on screen, the send button
 * uploads the report kept in crash.txt, and the reopen button turns on safe mode, starts
 * MainActivity and finishes the crash screen.
 */
package vn.lordetro.chat

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The crash screen: shows the crash, sends the saved report, reopens the app in safe mode. */
@RunWith(RobolectricTestRunner::class)
class CrashActivityTest {
    /**
     * Flattens the view tree root first, so every TextView can be searched by its text.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun sendsTheReportAndReopensInSafeMode() {
        // The server must be running, cleared and logged in before the send button is pressed.
        StubServer.ensure(); StubServer.reset(); StubServer.login()
        val app = RuntimeEnvironment.getApplication()
        val crash = File(app.filesDir, "crash.txt").apply { writeText("[crash] boom") }
        val a = Robolectric.buildActivity(CrashActivity::class.java,
            Intent(app, CrashActivity::class.java).putExtra("txt", "[crash] boom")).setup().get()
        val all = views(a.window.decorView).filterIsInstance<TextView>()
        // first throws when no TextView has exactly this text, so a missing button fails here.
        fun click(label: String) = all.first { "${it.text}" == label }.performClick()
        assertTrue(all.any { "${it.text}" == "[crash] boom" })
        click("Gửi báo lỗi")
        // Sending finishes asynchronously, so the test polls until crash.txt is gone instead of
        // asserting straight away.
        StubServer.await { !crash.exists() }
        click("Mở lại (chế độ an toàn)")
        assertTrue(CrashLog.safeMode(app))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}
