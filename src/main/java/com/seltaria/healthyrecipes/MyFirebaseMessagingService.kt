/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. handleIntent checks a stored
 * preference before any delivery; onMessageReceived then enqueues a WorkManager job for data
 * messages. If notifications are enabled and the message carries a notification with a body, it
 * builds a system notification whose tap opens SplashScreenActivity with the recipe id under "r".
 * The large icon is downloaded synchronously before posting, and a refreshed token is written to
 * the Firestore collection "fcmTokens", keyed by the signed-in user's uid.
 */
package com.seltaria.healthyrecipes

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage


import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            // useWorkManager returns true, so every data message schedules MyWorker and
            // logTaskDone is not reached.
            if (useWorkManager()) {
                scheduleWork()
            } else {
                logTaskDone()
            }
        }
        val dataMap = remoteMessage.data
        // A missing "r" key gives the string "null", because toString is called on the nullable
        // lookup result.
        val recipeId = dataMap["r"].toString()
        val isNotificationsEnabled = isNotificationsEnabled(applicationContext)
        if (isNotificationsEnabled) {
            remoteMessage.notification?.let { notification ->

                val imageStr = notification.imageUrl?.toString() ?: ""
                // With no image URL the string is empty, so downloadBitmap cannot build a URL and
                // the notification gets no large icon.
                val imageUri = Uri.parse(imageStr)

                val body = notification.body

                // A notification without a body posts nothing; a missing title becomes an empty
                // string.
                if (body != null) {
                    val title = notification.title ?: ""
                    showNotification(title, body, imageUri, recipeId)
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        saveToken(token)
    }

    private fun scheduleWork() {
        val myWork = OneTimeWorkRequest.Builder(MyWorker::class.java).build()
        WorkManager.getInstance(this).beginWith(myWork).enqueue()
    }

    /**
     * Writes the token with a server-assigned timestamp, replacing any existing document; every
     * signed-out device writes to the same fixed id "myuserid".
     */
    private fun saveToken(token: String) {

        val map = hashMapOf(
            "token" to token,
            "timestamp" to FieldValue.serverTimestamp()
        )

        val userId: String
        if (FirebaseAuth.getInstance().currentUser != null) {
            userId =
                FirebaseAuth.getInstance().currentUser!!.uid
        } else {
            userId = "myuserid"
        }

        Firebase.firestore
            .collection("fcmTokens").document(userId).set(map)
    }

    class MyWorker(appContext: Context, workerParams: WorkerParameters) :
        Worker(appContext, workerParams) {
        /**
         * Reports success at once without doing any work.
         */
        override fun doWork(): Result {
            return Result.success()
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun showNotification(title: String, body: String, imageUri: Uri, recipeId: String) {

        // Tapping starts the app at SplashScreenActivity in a fresh task and passes the recipe id
        // in the "r" extra; FLAG_ONE_SHOT lets that tap fire only once.
        val myIntent = Intent(this, SplashScreenActivity::class.java)
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val bundle = Bundle()
        bundle.putString("r", recipeId)
        myIntent.putExtras(bundle)

        // Epoch seconds are the id, so two notifications posted within the same second share an id
        // and the later replaces the earlier; for example, 5,000 ms and 5,999 ms both give 5.
        val notificationId = (System.currentTimeMillis() / 1000).toInt()

        // The request code is the notification's id, so FLAG_CANCEL_CURRENT cancels only the
        // PendingIntent of a notification this one replaces. FLAG_IMMUTABLE is required for apps
        // targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            myIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setLargeIcon(downloadBitmap(imageUri.toString()))
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        pendingIntent.describeContents()

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Blocks the calling thread for the whole download and returns null on any exception, such as
     * an empty or malformed URL or a scheme whose connection is not an HttpURLConnection.
     */
    private fun downloadBitmap(url: String): Bitmap? {
        var bitmap: Bitmap? = null
        var httpConnection: HttpURLConnection? = null
        try {
            val parsedUrl = URL(url)
            val urlConnection = parsedUrl.openConnection()
            httpConnection = urlConnection as HttpURLConnection
            httpConnection.doInput = true
            httpConnection.connect()
            val input: InputStream = httpConnection.inputStream
            // decodeStream returns null for data it cannot decode; use closes the stream in either
            // case.
            bitmap = input.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            // A failed download leaves the bitmap null.
        } finally {
            // The stream is closed above, and the connection is released on success and failure.
            httpConnection?.disconnect()
        }
        return bitmap
    }

    private fun logTaskDone() {
        Log.d(TAG, "Short lived task is done.")
    }

    // Reads whether notifications are enabled in the app preferences
    private fun isNotificationsEnabled(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // An absent key counts as enabled, so notifications stay on until the preference is stored
        // as false.
        return sharedPreferences.getBoolean("NOTIFICATIONS_ENABLED", true)
    }

    private fun useWorkManager(): Boolean {
        return true
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    /**
     * When the preference is false, super is skipped, so onMessageReceived is not reached through
     * this path.
     */
    override fun handleIntent(intent: Intent?) {
        val isNotificationsEnabled = isNotificationsEnabled(applicationContext)
        if (isNotificationsEnabled) {
            super.handleIntent(intent) // Call the original method if notifications are enabled
        }
    }
}
