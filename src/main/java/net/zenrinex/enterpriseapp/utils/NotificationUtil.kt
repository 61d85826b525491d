/*
 * Builds and posts one local notification with a title, message, default sound and auto-cancel,
 * and it can open an activity when tapped. On Android O and later it first registers a
 * high-importance channel with red lights and a vibration pattern. Every call posts under id 0, so
 * each new notification replaces the one still showing.
 */
package net.zenrinex.enterpriseapp.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.support.v4.app.NotificationCompat

import net.zenrinex.enterpriseapp.R

class NotificationUtil(private val context: Context) {
    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "10001"
        private const val TAG = "HELLO"
    }

    fun createNotification(title: String, message: String, intent: Intent?) {
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.notification_ico)
        builder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)

        if(intent != null){
            // FLAG_ONE_SHOT lets this pending intent fire only once, so the first tap starts the
            // given activity.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT))
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "Enterprise Advantage", NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            builder.setChannelId(NOTIFICATION_CHANNEL_ID)
            // Creating a channel whose id already exists keeps its original lights and vibration
            // settings.
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(0, builder.build())
    }
}
