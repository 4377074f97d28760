/*
 * Turns incoming FCM data messages into status-bar notifications and stores each new FCM token in
 * a TokenHolder. onMessageReceived hands the data map to showNotification. That method builds the
 * notification, makes sure its channel exists and then posts it. The "message" entry supplies the
 * text. The "project" entry is the survey id that drives the tap intent, the PendingIntent request
 * code and the notification id.
 */
package com.welsavex.opinionapp.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.welsavex.opinionapp.R
import com.welsavex.opinionapp.ui.main.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.koin.android.ext.android.get

/**
 * Because every constructor parameter has a default, a no-argument constructor also exists. An
 * instance built that way stores new tokens in the app's own holder.
 */
class MessagingService(private val tokenHolder: TokenHolder? = null) : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Without a holder passed in, the token goes to the app's holder.
        (tokenHolder ?: get<TokenHolder>()).FCMToken = token
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Only the data payload is read, so the title is always the app name, and a message
        // without a "message" entry shows no text.
        showNotification(remoteMessage.data)
    }

    private fun showNotification(data: MutableMap<String, String>) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = getString(R.string.default_notification_channel_id)

        val notificationBuilder: NotificationCompat.Builder = NotificationCompat
                .Builder(this, channelId)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(data[NOTIFICATION_TEXT_KEY])
                .setSmallIcon(R.drawable.ic_statusbar)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(getPendingIntent(this, data[NOTIFICATION_SURVEY_ID_KEY]))

        // On API 26 and later, a notification posted to a channel that does not exist is not
        // shown, so the channel is created before posting. Creating it again with the same id does
        // not add a second channel.
        createNotificationChannel(channelId, notificationManager)

        postNotification(data, notificationManager, notificationBuilder)
    }

    // Posts under the survey id as notification id, or the default id when it is missing or not a number
    private fun postNotification(
            data: MutableMap<String, String>,
            notificationManager: NotificationManager,
            notificationBuilder: NotificationCompat.Builder
    ) {
        data[NOTIFICATION_SURVEY_ID_KEY]?.let { surveyId ->
            try {
                // Example: "42" posts under id 42, so a later message for the same survey replaces
                // it. "abc" makes toInt throw and falls through to the catch.
                notificationManager.notify(surveyId.toInt(), notificationBuilder.build())
            } catch (e: Exception) {
                // Any exception in the try, whether from parsing, build or notify, leads to this
                // single retry. All messages posted under id 1 replace one another.
                notificationManager.notify(NOTIFICATION_DEFAULT_ID, notificationBuilder.build())
            }
        } ?: kotlin.run {
            notificationManager.notify(NOTIFICATION_DEFAULT_ID, notificationBuilder.build())
        }
    }

    private fun createNotificationChannel(channelId: String, notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id also serves as the channel's visible name.
            val channel = NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The request code is the survey id's hash, or 0 without an id. PendingIntents that differ
     * only in extras are treated as the same, so distinct codes keep taps for different surveys
     * apart. FLAG_ONE_SHOT lets the intent be sent only once.
     */
    private fun getPendingIntent(context: Context, surveyId: String?): PendingIntent {
        return PendingIntent.getActivity(
                context,
                surveyId?.hashCode() ?: 0,
                MainActivity.getNotificationIntent(context, surveyId),
                PendingIntent.FLAG_ONE_SHOT
        )
    }

    /**
     * Keys looked up in the message's data map.
     */
    companion object {
        private const val NOTIFICATION_DEFAULT_ID = 1
        const val NOTIFICATION_SURVEY_ID_KEY = "project"
        private const val NOTIFICATION_TEXT_KEY = "message"
    }
}
