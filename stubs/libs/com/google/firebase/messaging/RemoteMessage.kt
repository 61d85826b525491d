/* Plain stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService.kt): its data map. */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
