/*
 * Keeps all app settings in one private SharedPreferences file, through named getters and setters
 * for fixed keys and generic key/value helpers that other objects use with their own keys. Every
 * write uses apply(), so the new value can be read at once in this process while the disk write
 * happens later. The sync and verifier setters also store the current time, so callers can judge
 * how old a value is.
 */
package vn.lordetro.chat

import android.content.Context

object Prefs {
    private const val F = "hvsc"
    private fun sp(c: Context) = c.getSharedPreferences(F, Context.MODE_PRIVATE)
    fun token(c: Context): String? = sp(c).getString("fcm_token", null)
    fun setToken(c: Context, t: String) = sp(c).edit().putString("fcm_token", t).apply()
    fun syncedKey(c: Context): String? = sp(c).getString("synced", null)
    fun syncedAt(c: Context): Long = sp(c).getLong("synced_at", 0L)
    /**
     * The key and its time are written in one edit, so they change together; syncedAt is 0 until
     * the first call.
     */
    fun setSynced(c: Context, k: String?) = sp(c).edit().putString("synced", k).putLong("synced_at", System.currentTimeMillis()).apply()
    fun setupSnoozedUntil(c: Context): Long = sp(c).getLong("setup_snooze", 0L)
    /**
     * Stores an absolute deadline, not a duration: with ms = 3_600_000 at time T the stored value
     * is T + 3_600_000.
     */
    fun snoozeSetup(c: Context, ms: Long) = sp(c).edit().putLong("setup_snooze", System.currentTimeMillis() + ms).apply()

    fun staff(c: Context): Boolean = sp(c).getBoolean("staff", false)
    fun setStaff(c: Context, v: Boolean) = sp(c).edit().putBoolean("staff", v).apply()

    // generic key/value access
    fun has(c: Context, k: String): Boolean = sp(c).contains(k)
    fun bool(c: Context, k: String, d: Boolean = false): Boolean = sp(c).getBoolean(k, d)
    fun setBool(c: Context, k: String, v: Boolean) = sp(c).edit().putBoolean(k, v).apply()
    fun str(c: Context, k: String): String? = sp(c).getString(k, null)
    /**
     * A null value removes the key, so has() then returns false.
     */
    fun setStr(c: Context, k: String, v: String?) = sp(c).edit().putString(k, v).apply()
    fun int(c: Context, k: String, d: Int): Int = sp(c).getInt(k, d)
    fun setInt(c: Context, k: String, v: Int) = sp(c).edit().putInt(k, v).apply()

    // verifier string, stored together with the time it was set
    fun verifier(c: Context): String? = sp(c).getString("g_verifier", null)
    /**
     * A null verifier still records a new time in the same edit.
     */
    fun setVerifier(c: Context, v: String?) = sp(c).edit().putString("g_verifier", v)
        .putLong("g_verifier_at", System.currentTimeMillis()).apply()
    fun verifierAt(c: Context): Long = sp(c).getLong("g_verifier_at", 0L)
}
