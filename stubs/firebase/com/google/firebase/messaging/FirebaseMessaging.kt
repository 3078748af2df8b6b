// Stand-in for Firebase Cloud Messaging's client (its server can't be reached here, so no real
// token is ever issued). It hands out one random token per app process, like an install's token,
// through the real play-services Task type, and drops it on deleteToken().
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

/**
 * Hands out one random token per process, made locally, in Tasks that are already complete, and
 * forgets it on deleteToken(); in FCM, by contrast, the server issues tokens and the Tasks finish
 * later.
 */
class FirebaseMessaging private constructor() {
    @Volatile private var current: String? = null

    val token: Task<String>
        get() = Tasks.forResult(synchronized(this) { current ?: newToken().also { current = it } })

    fun deleteToken(): Task<Void> {
        synchronized(this) { current = null }
        return Tasks.forResult(null)
    }

    private fun newToken(): String {
        val b = ByteArray(48).also { SecureRandom().nextBytes(it) }
        return "stub:" + b.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
