/*
 * Turns incoming Firebase Cloud Messaging data pushes into system notifications that open
 * CaActivity. onMessageReceived copies every data entry into a JSON object, takes title and body
 * from the data map, and puts the JSON string into an Intent that sendNotificationPushNachricht
 * wraps in a PendingIntent and posts. The companion's notificationCounter supplies a new
 * notification id for each post, so earlier notifications stay visible. Notification payloads and
 * new tokens are only logged, and getData posts a JSON body over HTTPS and returns the reply as
 * text.
 */
package com.ixtania.android.med.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.ixtania.android.med.app.BuildConfig
import com.ixtania.android.med.app.CaActivity
import com.ixtania.android.med.app.R
import com.ixtania.android.sdk.util.CaConstants
import com.ixtania.android.sdk.util.CaLogging
import com.ixtania.android.sdk.util.TLL
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

class CaFirebaseMessagingService : FirebaseMessagingService() {


    /**
     * The token is only logged at DEBUG level; nothing in this class stores or sends it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        CaLogging.log(TAG, TLL.DEBUG, "onNewToken: $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (BuildConfig.CU_DEBUG) println("onMessageReceived: $remoteMessage")

        // BEGIN Daten-Push
        if (remoteMessage.data.size > 0) {
            try {
                if (BuildConfig.CU_DEBUG) {
                    println("onMessageReceived data: ${remoteMessage.data}")
                    println("onMessageReceived notification: ${remoteMessage.notification}")
                }

                val dataJson = JSONObject()
                for (key: String in remoteMessage.data.keys) {
                    try {
                        // The data map holds strings, so wrap keeps each value as a string; a
                        // failing put is reported and the loop goes on with the next key.
                        dataJson.put(key, JSONObject.wrap(remoteMessage.data[key]))
                    } catch (e: JSONException) {
                        if (BuildConfig.CU_DEBUG) e.printStackTrace() else FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                if(BuildConfig.CU_DEBUG) println("onMessageReceived dataJson: $dataJson")
                if (dataJson.toString().isNotEmpty()) {
                    val title = remoteMessage.data["title"]
                    val body = remoteMessage.data["body"]
                    val intent = Intent(applicationContext, CaActivity::class.java)
                    // A unique action makes each Intent differ under Intent.filterEquals, so
                    // PendingIntents from separate pushes do not merge and each keeps its own JSON
                    // extra.
                    intent.action = System.currentTimeMillis().toString()
                    intent.putExtra(CaConstants.PUSH_NOTIFICATION_JSON, dataJson.toString())
                    // A missing or empty title makes the callee return without showing anything.
                    sendNotificationPushNachricht(intent, title, body)
                }
            } catch (ex: Exception) {
                if (BuildConfig.CU_DEBUG) ex.printStackTrace()
                else FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
        // ENDE Daten-Push

        // BEGIN Standard-Push
        if (remoteMessage.notification != null) {
            if (BuildConfig.CU_DEBUG) println("Message Notification Body: " + remoteMessage.notification!!.body)
        }
        // ENDE Standard-Push
    }

    /**
     * Each line read is appended with a trailing space, so a reply of lines "a" and "b" returns "a
     * b ". If the connection or write fails before the builder exists, the result is null.
     */
    private fun getData(url: URL, postParams: JSONObject): String? {
        var reader: BufferedReader? = null
        var sb: StringBuilder? = null
        try {
            val urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.connectTimeout = 15 * 1000 // 15 seconds
            urlConnection.readTimeout = 15 * 1000 // 15 seconds
            // With doOutput set and no method given, HttpURLConnection sends the request as a
            // POST.
            urlConnection.doOutput = true

            val out = OutputStreamWriter(urlConnection.outputStream)
            if (BuildConfig.CU_DEBUG) println("postParams: $postParams")
            out.write(postParams.toString()); out.flush()

            // read data from server
            reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            var line: String?
            sb = StringBuilder()
            while (reader.readLine().also { line = it } != null) {
                sb.append("$line ")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                reader!!.close()
            } catch (ex: Exception) {
            }
        }

        return sb?.toString()
    }

    /**
     * Push-Nachricht in der Notification-Bar angezeigt
     */
    private fun sendNotificationPushNachricht(intent: Intent, messageTitle: String?, messageBody: String?) {
        if (BuildConfig.CU_DEBUG) println("sendNotificationPushNachricht title: $messageTitle, body: $messageBody")
        // Returning here, before the increment, means a push without a title uses up no
        // notification id.
        if (messageTitle.isNullOrEmpty()) return

        // The counter lives in the companion object and is incremented before use, so the first
        // notification gets id 1.
        ++notificationCounter

        // The millisecond time is narrowed to its low 32 bits for the request code; FLAG_IMMUTABLE
        // is required for PendingIntents on Android 12 and later.
        val requestCode = (System.currentTimeMillis()).toInt()
        val pendingIntent: PendingIntent = PendingIntent.getActivity(applicationContext, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)

        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notificationBuilder: NotificationCompat.Builder
        // From Android O on, a notification needs a channel; creating a channel whose id already
        // exists does not change its importance, so doing it on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(KANAL_ID, KANAL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)

            notificationBuilder = NotificationCompat.Builder(this, channel.id)
                .setSmallIcon(R.drawable.signet_notification)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setVibrate(null)
                .setLights(Color.BLUE, 500, 500)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setNumber(1)
        } else {
            // Below Android O the channel id is ignored, and setPriority controls how prominently
            // the notification appears.
            notificationBuilder = NotificationCompat.Builder(this, KANAL_ID)
                .setSmallIcon(R.drawable.signet_notification)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .setVibrate(null)
                .setLights(Color.BLUE, 500, 500)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setNumber(1)
        }

        val notificationManager: NotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Because the id changes with every post, a new push adds a notification instead of
        // replacing the previous one.
        notificationManager.notify(notificationCounter, notificationBuilder.build())
    }

    /**
     * Always true; nothing in this class reads it.
     */
    val isPushErlaubt: Boolean
        get() = true

    companion object {
        private const val TAG = "CaFirebaseMessagingService"
        private const val KANAL_ID = "Catchup"
        private const val KANAL_NAME = "Catchup"
        private var notificationCounter: Int = 0 // for different notification id's
    }
}
