/*
 * Checks under Robolectric that the application is HvscApp and that MainActivity, started from the
 * package's launch intent, shows only the "Trang chủ", "Chat" and "Thêm" tabs, in that order.
 */
package vn.lordetro.chat

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test fun launcherStartsMainWithDefaultFooter() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is HvscApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val act = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val labels = mutableListOf<String>()
        // Walks the tree root first, so labels are collected in the order the views sit in the
        // hierarchy.
        fun walk(v: View) {
            if (v.contentDescription != null && v.isClickable) labels += v.contentDescription.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(act.window.decorView)
        // "Cuộc gọi" is in the filter set so that its presence would make a fourth entry and fail
        // the check, while unrelated clickable views are ignored.
        assertEquals(listOf("Trang chủ", "Chat", "Thêm"), labels.filter { it in setOf("Trang chủ", "Chat", "Cuộc gọi", "Thêm") })
    }
}
