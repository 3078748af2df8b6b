/*
 * Registers this device's push token with the backend. sync first gets the FCM token
 * asynchronously and saves it, then waits for a session from Api.withSession. It hashes the token
 * and session into a key and skips the request when that pair was synced recently, unless forced.
 * Otherwise it fetches a CSRF token and POSTs the subscription. A 200 or 201 records the key and
 * clears "fcm_err"; any other code stores an error message there. The per-install device key is
 * sent with each request and can be replaced by a key the server returns.
 */
package vn.lordetro.chat

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

object Registrar {
    private const val TAG = "HvscChat"

    /** Random per-install key, created once and then kept in preferences. */
    fun deviceKey(c: Context): String {
        // An existing key always wins, including one the server has returned.
        Prefs.str(c, "fcm_dk")?.let { return it }
        // 32 random bytes encode to 43 URL-safe characters without padding.
        val b = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val dk = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        Prefs.setStr(c, "fcm_dk", dk)
        return dk
    }
    /**
     * Capitalises only the first letter of the manufacturer: "maker" with model "M1" gives "Maker
     * M1". The result is cut to 80 characters.
     */
    fun deviceName(): String { val m = Build.MANUFACTURER
        val cap = if (m.isEmpty()) "" else m[0].uppercase() + m.substring(1)
        return (cap + " " + Build.MODEL).take(80) }

    /**
     * force skips only the 12-hour freshness check. The try covers only registering the listener,
     * because the callback runs later.
     */
    fun sync(ctx: Context, force: Boolean = false) {
        // The application context is kept because the callbacks run after this call returns.
        val app = ctx.applicationContext
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                if (!t.isSuccessful || t.result.isNullOrEmpty()) { Log.w(TAG, "fcm token unavailable"); return@addOnCompleteListener }
                val token = t.result; Prefs.setToken(app, token)
                Api.withSession { s ->
                    if (s == null) return@withSession
                    // Changing either the token or the session gives a new key, so a new sync
                    // follows.
                    val key = sha("$token|$s")
                    // skip when the same token/session pair was synced within the last 12 hours
                    val fresh = !force && key == Prefs.syncedKey(app) && System.currentTimeMillis() - Prefs.syncedAt(app) < 12 * 60 * 60_000L
                    if (fresh) return@withSession
                    // With no CSRF token it stops without recording an error.
                    val csrf = Api.csrf(s) ?: return@withSession
                    val r = Api.req("POST", "push/fcm/subscribe", s,
                        JSONObject().put("token", token).put("device_name", deviceName()).put("device_key", deviceKey(app))
                            .put("ua", "HvscChatAndroid/${BuildConfigLite.VERSION} Android ${Build.VERSION.RELEASE}"), csrf)
                    Log.i(TAG, "fcm subscribe -> ${r.code}")
                    // adopt the device key returned by the server when it is long enough
                    r.json?.optJSONObject("data")?.optString("device_key")?.takeIf { it.length >= 32 }
                        ?.let { Prefs.setStr(app, "fcm_dk", it) }
                    // On failure the stored key is left unchanged, so the next call retries.
                    if (r.code == 201 || r.code == 200) { Prefs.setSynced(app, key); Prefs.setStr(app, "fcm_err", null) }
                    else Prefs.setStr(app, "fcm_err", r.json?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotEmpty() }
                        ?: "Lỗi đăng ký thông báo (${r.code}).")
                }
            }
        } catch (e: Throwable) { Log.w(TAG, "fcm sync: ${e.javaClass.simpleName}") }
    }

    /**
     * Produces 64 lowercase hex characters, two for each digest byte.
     */
    internal fun sha(s: String) = MessageDigest.getInstance("SHA-256")
        .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
