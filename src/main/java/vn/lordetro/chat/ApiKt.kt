@file:JvmName("ApiKt")

package vn.lordetro.chat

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
