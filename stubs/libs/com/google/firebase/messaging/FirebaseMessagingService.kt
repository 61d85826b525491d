/*
 * Plain stand-in for Firebase Cloud Messaging's service: the push service that calls it needs Google
 * Play services and Google's servers. A run or test plays the push service's part by calling
 * onNewToken and onMessageReceived.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
