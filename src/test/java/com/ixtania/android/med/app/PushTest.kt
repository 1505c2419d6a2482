/*
 * Drives the push-message service under Robolectric with data-only messages and checks what
 * reaches the notification manager and, after a tap, the web page. Each test builds a fresh
 * service, hands it one message, then reads the shadowed notification manager. The first test
 * follows the notification's content intent into a launched activity, authorizes it and finishes
 * the page load before it reads the last evaluated script.
 */
package com.ixtania.android.med.app

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.ixtania.android.med.app.push.CaFirebaseMessagingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * A getter, so the manager is fetched through RuntimeEnvironment on every read instead of
     * being stored.
     */
    private val notificationManager get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun receive(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(CaFirebaseMessagingService::class.java).create().get()
        // The sender string only fills the builder's required target; the service sees just the
        // data map built from the given pairs.
        service.onMessageReceived(RemoteMessage.Builder("123456789012@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    @Test
    fun dataMessageWithTitleIsNotifiedAndItsTapOpensAppWithData() {
        receive("title" to "Termin", "body" to "Morgen 8:30", "terminId" to "42")
        // single() fails the test if the service posted no notification or more than one.
        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Termin", shadowOf(notification).contentTitle)
        assertEquals("Morgen 8:30", shadowOf(notification).contentText)
        assertEquals(R.drawable.signet_notification, notification.smallIcon?.resId)

        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(CaActivity::class.java.name, intent.component?.className)
        // The whole data map travels as one JSON string extra, so the title and custom keys such
        // as terminId arrive together.
        val data = JSONObject(intent.getStringExtra("dataJson")!!)
        assertEquals("42", data.getString("terminId"))
        assertEquals("Termin", data.getString("title"))

        // The tap: the app starts with that intent and the page gets the data once loaded.
        val activity = AppStart.launch(intent).get()
        AppStart.controller(activity).onAuthorized()
        AppStart.finishPage(activity)
        // JSONObject.quote wraps the JSON text as a JavaScript string literal, so the page's
        // handler receives a string to parse, not an object.
        assertEquals("caOnPushNotification(" + JSONObject.quote(data.toString()) + ")", AppStart.shadowWebView(activity).lastEvaluatedJavascript)
    }

    @Test
    fun dataMessageWithoutTitleIsNotNotified() {
        receive("body" to "ohne Titel")
        // Without a title nothing is posted, even though a body is present.
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }
}
