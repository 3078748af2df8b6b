// Stand-in for Firebase Cloud Messaging's service base class: a plain Service whose hooks the app
// overrides. A push is delivered the way FCM does it, by calling onMessageReceived(RemoteMessage).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Unlike FCM's service, nothing calls these hooks unless the app's own code does.
 */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
