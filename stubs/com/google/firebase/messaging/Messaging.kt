// Stand-in for Firebase Cloud Messaging: the service base class and RemoteMessage read from the intent extras FCM delivers.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    /** "com.google.android.c2dm.intent.RECEIVE" carries a message in its extras; "com.google.firebase.messaging.NEW_TOKEN" a token in extra "token". */
    open fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            "com.google.android.c2dm.intent.RECEIVE" -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            "com.google.firebase.messaging.NEW_TOKEN" -> intent.getStringExtra("token")?.let { onNewToken(it) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The message is handled at once on the thread running onStartCommand, which Android makes
        // the main thread, whereas Firebase Messaging calls onMessageReceived on a background
        // thread.
        handleIntent(intent)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/** Keys "from", "google.message_id", "google.*", "gcm.*" and "gcm.n.*" / "gcm.notification.*" (notification) are FCM's; the others are the data. */
class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet().filter { k -> !k.startsWith("google.") && !k.startsWith("gcm.") && k !in setOf("from", "message_type", "collapse_key") }
            .mapNotNull { k -> bundle.getString(k)?.let { k to it } }.toMap()

    val notification: Notification?
        get() = if (bundle.keySet().any { it.startsWith("gcm.n.") || it.startsWith("gcm.notification.") }) Notification(bundle) else null

    class Notification internal constructor(private val bundle: Bundle) {
        private fun get(key: String) = bundle.getString("gcm.n.$key") ?: bundle.getString("gcm.notification.$key")
        val title: String? get() = get("title")
        val body: String? get() = get("body")
        val imageUrl: Uri? get() = get("image")?.let { Uri.parse(it) }
    }
}
