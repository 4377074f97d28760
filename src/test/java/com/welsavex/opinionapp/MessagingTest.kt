/*
 * Tests of push messages in Robolectric. After log-in, the device's push token and panelist ids
 * are checked against what the panel server registered. Messages are then fed straight into
 * MessagingService, and the notifications they raise are read back from the notification manager.
 * Finally, the list is opened from a notification's tap intent and must turn to that survey's
 * page.
 */
package com.welsavex.opinionapp

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.viewpager.widget.ViewPager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.welsavex.opinionapp.messaging.MessagingService
import com.welsavex.opinionapp.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MessagingTest : AppTest() {

    @Test
    fun afterLogInTheDeviceIsRegisteredForPush() {
        logIn("anna@example.com")

        // A saved registration id means the app has finished registering with the server, which
        // keeps the token and panelist ids under that id.
        val registration = AppDriver.waitFor { storage.getRegistrationId() }
        var token: String? = null
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { token = it.token }
        assertEquals(token, server.pushRegistrations.getValue(registration).token)
        assertEquals(listOf(1001L, 1002L), server.pushRegistrations.getValue(registration).panelistIds)
    }

    @Test
    fun aMessageShowsANotificationThatOpensTheListOnItsSurvey() {
        logIn("anna@example.com")
        val service = Robolectric.setupService(MessagingService::class.java)
        // The "project" value becomes the notification id, so these two messages give
        // notifications 201 and 101.
        service.onMessageReceived(RemoteMessage(mutableMapOf("project" to "201", "message" to "A new survey for you")))
        service.onMessageReceived(RemoteMessage(mutableMapOf("project" to "101", "message" to "Another survey")))

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).getNotification(201)
        assertEquals("A new survey for you", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("101", shadowOf(shadowOf(manager).getNotification(101).contentIntent).savedIntent.getStringExtra("extra_survey_id"))

        val main = AppDriver.open(tap)
        cards(main)
        // The tap intent for survey 201 turns the list's pager to page 1, where that survey's card
        // sits; takeIf keeps waiting while the pager is still on page 0.
        assertEquals(1, AppDriver.waitFor { main.findViewById<ViewPager>(R.id.survey_list_view).currentItem.takeIf { it > 0 } })
    }
}
