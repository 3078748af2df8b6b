package vn.lordetro.chat

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

const val TAG = "HvscChat"
const val HOST = "chat.company.example"
const val TD_HOST = "tongdai.company.example"
/**
 * Prefixed to every API path and used as the URL for the session cookie lookup.
 */
const val ORIGIN = "https://$HOST"
const val APP_URL = "$ORIGIN/app/"
const val SESSION_COOKIE = "__Host-hc_sess"

/** The session cookie ("__Host-hc_sess=…") for ORIGIN, or null. Main thread. */
fun sessionCookie(): String? = try {
    android.webkit.CookieManager.getInstance().getCookie(ORIGIN)
        ?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("$SESSION_COOKIE=") }
} catch (_: Throwable) { null }

/** The call's `data` object, or null unless the backend answered 200. */
fun Api.callGet(cookie: String, pid: String, callId: String): JSONObject? {
    // Unlike callStatus, a 404 here is just null, with no "gone" marker.
    val r = req("GET", "p/$pid/calls/$callId", cookie)
    if (r.code != 200) return null
    return r.json?.optJSONObject("data")
}

/**
 * Tiny direct-HTTPS client for the native call flow: read a call's status
 * (GET /calls/{id}) and end it (POST /calls/{id}/end). Zero deps —
 * HttpURLConnection on a worker thread, the session cookie read off
 * CookieManager on the main thread.
 */
object Api {

    private val main = Handler(Looper.getMainLooper())

    /** Read the session cookie on the main thread, then hand it (or null)
     *  to [cb] on a worker thread. Failures inside [cb] are only logged. */
    fun withSession(cb: (String?) -> Unit) {
        // The cookie is read on the main thread and the callback then runs on its own new worker
        // thread, so `cb` must never touch UI directly.
        main.post {
            val ck = sessionCookie()
            thread(name = "hvsc-api") {
                try { cb(ck) } catch (e: Throwable) { Log.w(TAG, "api: " + e.javaClass.simpleName) }
            }
        }
    }

    class Res(val code: Int, val json: JSONObject?)

    /** Blocking request — MUST run on a worker thread. */
    fun req(method: String, path: String, cookie: String,
            body: JSONObject? = null, csrf: String? = null,
            readMs: Int = 8000): Res {
        val conn = URL(ORIGIN + "/api/admin/" + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 6000
            conn.readTimeout = readMs
            // Redirects are not followed, so a 3xx comes back as its own code with no JSON, and
            // every caller treats it as a failure.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cookie", cookie)
            conn.setRequestProperty("User-Agent", "HvscChatAndroid/${BuildConfigLite.VERSION} (Android ${Build.VERSION.RELEASE})")
            if (csrf != null) conn.setRequestProperty("X-CSRF-Token", csrf)
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray() encodes UTF-8, which matches the charset declared above.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            // An unreadable body is treated as no body.
            val text = try {
                // Error bodies come from errorStream, which may be null. In that case the text
                // stays null.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                stream?.bufferedReader()?.use { it.readText() }
            } catch (_: Exception) { null }
            // A body that is not a JSON object gives json = null, but the status code is still
            // returned.
            val json = try { if (text.isNullOrEmpty()) null else JSONObject(text) } catch (_: Exception) { null }
            return Res(code, json)
        } finally { conn.disconnect() }
    }

    fun csrf(cookie: String): String? {
        val r = req("GET", "me", cookie)
        if (r.code != 200) return null
        // optString yields "" for a missing token; ifEmpty turns that into null, so callers can
        // test for null only.
        return r.json?.optJSONObject("data")?.optString("csrf_token")?.ifEmpty { null }
    }

    /**
     * The call's `status`, "gone" when the backend answers 404, or null when
     * the request failed or carried no data.
     */
    fun callStatus(cookie: String, pid: String, callId: String): String? {
        val r = req("GET", "p/$pid/calls/$callId", cookie)
        if (r.code == 404) return "gone"
        if (r.code != 200) return null
        val d = r.json?.optJSONObject("data") ?: return null
        // A `data` without `status` returns "" here, not null.
        var s = d.optString("status")
        // An incoming leg marked "talking" with no user is still ringing.
        if (s == "talking" && d.isNull("user") && d.optString("direction") == "in") s = "ringing"
        return s
    }

    /**
     * POST /calls/{id}/end with [result] and a zero duration. Does nothing
     * when no CSRF token can be fetched.
     */
    fun endCall(cookie: String, pid: String, callId: String, result: String) {
        // Every end costs two requests, since a fresh token is fetched first.
        val csrf = csrf(cookie) ?: return
        val r = req("POST", "p/$pid/calls/$callId/end", cookie,
            JSONObject().put("result", result).put("duration_s", 0), csrf)
        // The result is only logged. A failed end is neither retried nor reported to the caller.
        Log.i(TAG, "call end -> ${r.code}")
    }
}
