/*
 * Runs a local HTTPS server for the tests and talks to it. ensure starts the Python server on port
 * 443 unless something already listens there, creating a certificate first and letting
 * HttpURLConnection send PATCH. stub posts JSON to the server's /_stub endpoints and parses the
 * reply, and reset and login build on it. await pumps the Robolectric main looper while polling a
 * condition.
 */
package vn.lordetro.chat

import android.os.Looper
import android.webkit.CookieManager
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Tests' side of the stand-in server stubs/server/server.py (its endpoints and /_stub calls are listed at its top). */
object StubServer {
    /** The seed's staff account (admin of both seed websites). */
    const val STAFF = "lan@acme.example"

    /**
     * True when a TCP connect to port 443 succeeds within 500 ms; any exception counts as not
     * listening.
     */
    private fun listening() = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }; true
    } catch (_: Exception) { false }

    /** Starts server.py unless something already listens on 127.0.0.1:443, and waits until it does. */
    @Synchronized fun ensure() {
        // Done before the early return, so the patch applies even when a running server is reused.
        allowPatch()
        if (listening()) return
        val tls = "target/stub-tls"
        // The certificate is made once and then reused from target/stub-tls.
        if (!File("$tls/cert.pem").exists()) ProcessBuilder("bash", "stubs/server/tls.sh", tls).inheritIO().start().waitFor()
        val p = ProcessBuilder("python3", "stubs/server/server.py", "--cert", "$tls/cert.pem", "--key", "$tls/key.pem", "--port", "443")
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        // Stops the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Polls every 100 ms for up to 15 seconds, failing early if the process dies.
        val end = System.currentTimeMillis() + 15_000
        while (!listening()) {
            if (!p.isAlive || System.currentTimeMillis() > end) fail("stand-in server did not start: see target/stub-server.log")
            Thread.sleep(100)
        }
    }

    /** The JDK's HttpURLConnection refuses PATCH, which Android's sends (Repo.patch, updateShortcut): let it through. */
    private fun allowPatch() {
        val u = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        HttpURLConnection.getFollowRedirects()   // initialises the class, so its method list is there
        // setRequestMethod accepts only the names in this private static array.
        val f = HttpURLConnection::class.java.getDeclaredField("methods")
        @Suppress("UNCHECKED_CAST") val m = u.getObject(u.staticFieldBase(f), u.staticFieldOffset(f)) as Array<String>
        // The array's length is fixed, so TRACE is overwritten in place; the check leaves the
        // array alone on repeated calls.
        if ("PATCH" !in m) m[m.indexOf("TRACE")] = "PATCH"
    }

    /** Calls /_stub/[path] (the outside world: reset, net, message, call, view, pbx-code, release, app-home, state). */
    fun stub(path: String, json: JSONObject = JSONObject()): JSONObject {
        val c = URL("$ORIGIN/_stub/$path").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(json.toString().toByteArray()) }
            val code = c.responseCode
            // Error bodies come from errorStream; a missing stream reads as empty.
            val txt = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code >= 400) fail("/_stub/$path -> $code $txt")
            // An empty body parses as an empty object.
            return JSONObject(txt.ifEmpty { "{}" })
        } finally { c.disconnect() }
    }

    /** Back to the seed: fresh state, no sessions, network up. */
    fun reset() { stub("reset") }

    /** Signs in as the web page would and puts the session cookie into CookieManager for ORIGIN. */
    fun login(email: String = STAFF): String {
        // The cookie from data.cookie is stored with Path=/ and Secure, so requests to ORIGIN
        // carry it.
        val ck = stub("login", JSONObject().put("email", email)).getJSONObject("data").getString("cookie")
        CookieManager.getInstance().setCookie(ORIGIN, "$ck; Path=/; Secure")
        return ck
    }

    /** Idles the main looper until [cond] holds; fails after [timeoutMs]. */
    fun await(timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling first runs posted main-thread work, such as UI updates from server replies.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMs ms")
            Thread.sleep(15)
        }
    }
}
