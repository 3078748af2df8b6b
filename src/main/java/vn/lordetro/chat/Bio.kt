/*
 * Keeps quick-login accounts for this device as a JSON array in Prefs and runs the two flows built
 * on them. After a staff sign-in, offer asks the user; on consent, register checks the session
 * with GET me, registers the device with POST auth/devices and saves the returned device id and
 * token. Later, unlock picks an account, runs a BiometricPrompt and hands that account's token to
 * its callback. Every read goes through accounts, which drops entries without an id or token and
 * sorts newest first. save replaces any entry that has the same id.
 */
package vn.lordetro.chat

import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Đăng nhập nhanh trên máy này: sau khi nhân viên đăng nhập, máy được đăng ký với server
 * (POST auth/devices) và giữ mã thiết bị + token; lần sau không còn phiên thì mở khoá bằng
 * vân tay/khuôn mặt/mã máy (BiometricPrompt) để lấy token, MainActivity đổi token lấy phiên.
 * Lưu trong Prefs "bio_accounts" (mảng JSON, mỗi tài khoản: id, email, name, did, tok, at).
 */
object Bio {
    private const val KEY = "bio_accounts"
    /**
     * Prefs key for the id of the account last enabled or unlocked. deviceId reads it first, and
     * both clear overloads can reset it.
     */
    private const val CUR = "bio_cur"
    /**
     * register posts its result through this handler, so cb runs on the main looper whatever
     * thread the session block ran on.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Context ứng dụng, nhớ từ lần gọi đầu (HvscApp gọi migrate trước tiên) cho revokeServer. */
    @Volatile private var app: Context? = null

    /**
     * Returns the application context and stores it in app as a side effect. accounts, clear and
     * offer all call it, so app is set before revokeServer needs it.
     */
    private fun keep(c: Context): Context = c.applicationContext.also { app = it }

    /** Bản cũ chỉ giữ một tài khoản trong các khoá rời "bio_token"/"bio_device"/"bio_user"/"bio_email". */
    fun migrate(c: Context) {
        keep(c)
        // Only a leftover legacy token triggers the copy. The id falls back to me_id; if that is
        // empty too, nothing is copied, but the old keys are still wiped below.
        val tok = Prefs.str(c, "bio_token")
        if (tok != null) {
            val id = Prefs.str(c, "bio_user") ?: Prefs.str(c, "me_id").orEmpty()
            // The account(c, id) == null check stops an existing entry from being overwritten with
            // the partial legacy data, which has an empty name.
            if (id.isNotEmpty() && account(c, id) == null) save(c, JSONObject().put("id", id)
                .put("email", Prefs.str(c, "bio_email") ?: Prefs.str(c, "me_email").orEmpty())
                .put("name", "").put("did", Prefs.str(c, "bio_device").orEmpty()).put("tok", tok)
                .put("at", System.currentTimeMillis()))
            // The current pointer is set only when no account is marked current yet.
            if (id.isNotEmpty() && Prefs.str(c, CUR) == null) Prefs.setStr(c, CUR, id)
        }
        // Runs whether or not a token was found, so a second migrate finds no legacy keys and
        // changes nothing.
        listOf("bio_token", "bio_device", "bio_user", "bio_email").forEach { Prefs.setStr(c, it, null) }
    }

    /** Các tài khoản đã bật đăng nhập nhanh trên máy này, mới nhất trước. */
    fun accounts(c: Context): List<JSONObject> {
        keep(c)
        // A missing or unparsable stored value reads as an empty list instead of throwing.
        val a = try { JSONArray(Prefs.str(c, KEY) ?: "[]") } catch (e: Exception) { JSONArray() }
        // Non-object items are skipped by optJSONObject, and entries with an empty id or tok are
        // hidden. The sort is stable, so entries with equal at keep their stored order.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .filter { it.optString("id").isNotEmpty() && it.optString("tok").isNotEmpty() }
            .sortedByDescending { it.optLong("at") }
    }

    private fun account(c: Context, id: String) = accounts(c).firstOrNull { it.optString("id") == id }

    private fun save(c: Context, acc: JSONObject) {
        // Builds the new array from the filtered list, so every write also drops invalid entries.
        // acc goes last, but readers sort by at anyway.
        val rest = accounts(c).filter { it.optString("id") != acc.optString("id") }
        Prefs.setStr(c, KEY, JSONArray(rest + acc).toString())
    }

    /** Tài khoản đăng nhập nhanh vừa bật/mở khoá trên máy này, không có thì id của `me`. */
    private fun curId(c: Context) = Prefs.str(c, CUR) ?: Prefs.str(c, "me_id")?.ifEmpty { null }

    /** Mã thiết bị server cấp cho tài khoản đang dùng trên máy này. */
    fun deviceId(c: Context): String? = curId(c)?.let { account(c, it) }?.optString("did")?.ifEmpty { null }

    /** Xoá mọi dữ liệu đăng nhập nhanh của máy (đăng xuất, thu hồi tất cả). */
    fun clear(c: Context) {
        // Leaves app set; only the stored accounts and the current pointer are removed.
        keep(c); Prefs.setStr(c, KEY, null); Prefs.setStr(c, CUR, null)
    }

    /**
     * Removes a single account and does not call keep. After this, deviceId falls back to me_id
     * only if CUR pointed at this account.
     */
    fun clear(c: Context, accountId: String) {
        Prefs.setStr(c, KEY, JSONArray(accounts(c).filter { it.optString("id") != accountId }).toString())
        if (Prefs.str(c, CUR) == accountId) Prefs.setStr(c, CUR, null)
    }

    /** Thu hồi thiết bị của tài khoản trên server (nền, bằng phiên hiện tại). Mã thiết bị đọc ngay, trước khi bị xoá local. */
    fun revokeServer(accountId: String) {
        // Does nothing until some earlier call has stored the application context through keep.
        val c = app ?: return
        // Read before any local clear, because once the entry is gone its device id cannot be
        // found. An empty or missing did means no request is sent.
        val did = account(c, accountId)?.optString("did")?.ifEmpty { null } ?: return
        Api.withSession { s ->
            if (s == null) return@withSession
            // The DELETE carries a CSRF token; when Api.csrf gives none, the request is skipped.
            // The call is wrapped in safe with the tag bio-revoke.
            safe("bio-revoke") { Api.csrf(s)?.let { Api.req("DELETE", "auth/devices/$did", s, null, it) } }
        }
    }

    /** Máy có cách xác thực (sinh trắc hoặc khoá màn hình) cho BiometricPrompt không. */
    private fun can(c: Context): Boolean = when {
        // BiometricPrompt only exists from API 28, so older systems are never offered quick login.
        Build.VERSION.SDK_INT < 28 -> false
        // Checks the same authenticator set that prompt passes to setAllowedAuthenticators, so a
        // device that passes here can also show the prompt.
        Build.VERSION.SDK_INT >= 30 -> c.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(AUTH) == BiometricManager.BIOMETRIC_SUCCESS
        // API 29 only has the no-argument check.
        Build.VERSION.SDK_INT == 29 -> c.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        else -> c.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true
    }

    /**
     * Weak biometrics or the device PIN, pattern or password. can and prompt share this value so
     * the check and the prompt agree.
     */
    private const val AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    /**
     * Mời bật đăng nhập nhanh; đồng ý thì đăng ký máy này cho tài khoản đang đăng nhập và giữ
     * mã thiết bị + token. cb(true) khi đã lưu; chạy trên main.
     */
    fun offer(a: Activity, cb: (Boolean) -> Unit) {
        val c = keep(a)
        // Without a usable authenticator, cb(false) is called at once and no dialog is shown.
        if (!can(c)) { cb(false); return }
        AlertDialog.Builder(a).setTitle("Đăng nhập nhanh")
            .setMessage("Lần sau mở app khi phiên đã hết, chỉ cần vân tay, khuôn mặt hoặc mã khoá máy để vào lại tài khoản này.")
            .setNegativeButton("Để sau") { _, _ -> cb(false) }
            .setOnCancelListener { cb(false) }
            .setPositiveButton("Bật") { _, _ -> register(c, cb) }
            .show()
    }

    private fun register(c: Context, cb: (Boolean) -> Unit) {
        Api.withSession { s ->
            val ok = s != null && (safe("bio-offer") {
                val me = Api.req("GET", "me", s)
                // A non-200 reply or missing data leaves d null. That becomes an empty id and a
                // null csrf, and the block returns false.
                val d = if (me.code == 200) me.json?.optJSONObject("data") else null
                val user = d?.optJSONObject("user")
                val csrf = d?.optString("csrf_token")?.ifEmpty { null }
                val id = user?.optString("id").orEmpty()
                if (id.isEmpty() || csrf == null) return@safe false
                // Registers this device for the signed-in user with its name, platform and device
                // key, using the CSRF token read from GET me.
                val r = Api.req("POST", "auth/devices", s, JSONObject().put("name", Registrar.deviceName())
                    .put("platform", "android").put("device_key", Registrar.deviceKey(c)), csrf)
                val dev = r.json?.optJSONObject("data")
                val tok = dev?.optString("token").orEmpty()
                // Both 200 and 201 count as success, but only when a non-empty token came back.
                if (r.code !in 200..201 || tok.isEmpty()) return@safe false
                // An entry saved with an empty did still appears in accounts, which only filters
                // on id and tok; deviceId then returns null for it.
                save(c, JSONObject().put("id", id).put("email", user?.optString("email").orEmpty())
                    .put("name", user?.optString("name").orEmpty()).put("did", dev?.optString("id").orEmpty())
                    .put("tok", tok).put("at", System.currentTimeMillis()))
                // Marks the new account as current so deviceId returns its did.
                Prefs.setStr(c, CUR, id)
                true
            } == true)
            // cb always runs on the main thread, with false on every failure path.
            main.post { cb(ok) }
        }
    }

    /**
     * Mở khoá bằng BiometricPrompt và trả token của tài khoản (chọn trước khi máy có nhiều tài
     * khoản); huỷ/lỗi/không có tài khoản → null. cb chạy đúng một lần, trên main.
     */
    fun unlock(a: Activity, cb: (String?) -> Unit) {
        val list = accounts(a)
        // Below API 28 there is no BiometricPrompt, so the result is null even when accounts are
        // saved.
        if (list.isEmpty() || Build.VERSION.SDK_INT < 28) { cb(null); return }
        // A single account skips the chooser and goes straight to the prompt.
        if (list.size == 1) { prompt(a, list[0], cb); return }
        // Choosing an item also dismisses the dialog. Without this flag, the dismiss listener
        // would send a second, null result and break the once-only rule.
        var picked = false
        AlertDialog.Builder(a).setTitle("Đăng nhập nhanh")
            .setItems(list.map { it.optString("email").ifEmpty { it.optString("name") } }.toTypedArray()) { _, i ->
                picked = true; prompt(a, list[i], cb)
            }
            .setOnDismissListener { if (!picked) cb(null) }
            .show()
    }

    private fun prompt(a: Activity, acc: JSONObject, cb: (String?) -> Unit) {
        // The subtitle shows the account's email, or its name when the email is empty.
        val b = BiometricPrompt.Builder(a).setTitle("Đăng nhập nhanh")
            .setSubtitle(acc.optString("email").ifEmpty { acc.optString("name") })
        when {
            // With device credentials allowed, no negative button is set; the system provides its
            // own way out.
            Build.VERSION.SDK_INT >= 30 -> b.setAllowedAuthenticators(AUTH)
            // API 29 gets the same credential fallback through the deprecated flag.
            Build.VERSION.SDK_INT == 29 -> @Suppress("DEPRECATION") b.setDeviceCredentialAllowed(true)
            else -> b.setNegativeButton("Huỷ", a.mainExecutor) { _, _ -> cb(null) }
        }
        // The CancellationSignal is not kept anywhere, so code cannot cancel the prompt. Callbacks
        // run on the main executor.
        b.build().authenticate(CancellationSignal(), a.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult?) {
                // Marks this account current before returning its token, so the following
                // deviceLogin sends the matching device id.
                Prefs.setStr(a, CUR, acc.optString("id"))
                cb(acc.optString("tok"))
            }
            // Any error, including user cancellation, yields null. onAuthenticationFailed is not
            // overridden, so a rejected attempt leaves the prompt open for another try.
            override fun onAuthenticationError(code: Int, msg: CharSequence?) { cb(null) }
        })
    }
}
