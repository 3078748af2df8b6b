package vn.lordetro.chat

import android.content.Context
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewFeature

// Naming, selection and deletion of the app's WebView profiles. The ProfileStore is resolved
// through a function parameter so it can be substituted.
object Profiles {

    /** Shared profile name for sites. */
    const val SITES = "sites"

    /** The WebView default profile; never purged. */
    const val DEFAULT = "Default"

    /** Replaces every character outside [A-Za-z0-9_] with an underscore. */
    fun clean(s: String): String = s.replace(Regex("[^A-Za-z0-9_]"), "_")

    /** Per-tab, per-account profile name, or null when [uid] is null or blank. */
    fun nameFor(tabId: String, uid: String?): String? {
        // A blank uid gets no per-account profile.
        val u = uid?.takeIf { it.isNotBlank() } ?: return null
        // Example: tab "chat-1", uid "a.b" gives "p_chat_1_a_b". Distinct inputs can clean to the
        // same name.
        return "p_${clean(tabId)}_${clean(u)}"
    }

    /** Profiles to delete: [SITES] and every `p_` profile, never [DEFAULT]. */
    fun purgeTargets(all: List<String>): List<String> =
        all.filter { it != DEFAULT && (it == SITES || it.startsWith("p_")) }

    /** Whether the WebView supports multiple profiles; false if the check itself fails. */
    fun supported(): Boolean =
        try { WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE) } catch (_: Throwable) { false }

    /** Stored account id, or null when missing or blank. */
    fun uid(c: Context): String? = Prefs.str(c, "uid")?.takeIf { it.isNotBlank() }

    fun setUid(c: Context, v: String?) = Prefs.setStr(c, "uid", v)

    /** Deletes the purge targets and returns the names that could not be deleted. Those names are
     * remembered under "prof_left" (cleared when nothing is left) so [purgePending] can retry.
     * Returns an empty list when no ProfileStore is available. */
    fun purge(
        c: Context,
        store: () -> ProfileStore? = { if (supported()) ProfileStore.getInstance() else null },
    ): List<String> {
        // If resolving the store throws, this counts as having no store, and "prof_left" is left
        // untouched.
        val ps = runCatching { store() }.getOrNull() ?: return emptyList()
        val left = mutableListOf<String>()
        // If listing fails, it counts as an empty list, so "prof_left" is cleared.
        for (name in purgeTargets(runCatching { ps.getAllProfileNames() }.getOrDefault(emptyList()))) {
            // Both a thrown error and a false result count as left behind.
            if (!runCatching { ps.deleteProfile(name) }.getOrDefault(false)) left += name
        }
        // ["sites","p_x"] is stored as "sites,p_x". An empty list stores null, which removes the
        // key.
        Prefs.setStr(c, "prof_left", left.joinToString(",").ifEmpty { null })
        return left
    }

    /** Re-runs [purge] when an earlier one left profiles behind. */
    fun purgePending(c: Context) {
        // Only the key's presence matters. purge works out its targets again from scratch.
        Prefs.str(c, "prof_left") ?: return
        purge(c)
    }
}
