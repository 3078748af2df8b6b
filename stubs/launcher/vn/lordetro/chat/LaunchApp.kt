// The host's part of the app's start (README: mvn -B test -Dtest=LaunchApp): Robolectric plays the
// device. It starts the stand-in server, signs in as the seed's staff user the way the web page
// does (the server's login call), launches the app as Android would (HvscApp, then MainActivity from
// its launcher intent), prints what the screen shows and saves a picture of it to target/screen.png.
package vn.lordetro.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts MainActivity from the package's launch intent under Robolectric after StubServer.ensure()
 * and login(). Once the web view has a URL, it calls onPageFinished itself, then waits for
 * staff(). It prints the visible texts and page URLs, and draws the decor view to
 * target/screen.png, printing the error if drawing fails.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test fun launch() {
        StubServer.ensure()
        StubServer.login()
        val app = RuntimeEnvironment.getApplication()
        val ctl = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        val act = ctl.get()
        // A page load of the chat tab is what tells the app who is signed in: the WebView engine's
        // part (it has none here) is to report the finished load to the page's client.
        val web = act.chat.web
        StubServer.await(15_000) { web.url != null }
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        StubServer.await(15_000) { act.staff() }
        Thread.sleep(1500); StubServer.await { true }
        val root = act.window.decorView
        println("== screen ==")
        fun walk(v: View, depth: Int) {
            if (!v.isShown) return
            when (v) {
                is WebView -> println("  ".repeat(depth) + "[web page] " + v.url)
                is TextView -> if (v.text.isNotBlank()) println("  ".repeat(depth) + v.text)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(root, 0)
        val w = root.width.coerceAtLeast(1); val h = root.height.coerceAtLeast(1)
        try {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== picture: target/screen.png (${w}x$h) ==")
        } catch (e: Throwable) { println("== no picture: ${e.message} ==") }
    }
}
