// Stand-in for Firebase Cloud Messaging's push message: the data payload, built from a map.
package com.google.firebase.messaging

/**
 * Unlike FCM's message, it carries only the data map.
 */
class RemoteMessage(val data: Map<String, String>)
